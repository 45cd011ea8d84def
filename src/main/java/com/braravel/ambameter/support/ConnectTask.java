/*
 * Opens the TCP socket for a TcpConnection, reading the server host and port from the LoginPref
 * preferences, and records the outcome in the connection's connected flag. TcpConnection.connect
 * runs it on a new thread, so the socket field is written off the caller's thread.
 */
package com.braravel.ambameter.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

class ConnectTask implements Runnable{

	final TcpConnection connection;
	
	ConnectTask(TcpConnection connection){
		this.connection=connection;
	}
	
	@Override
	public void run() {
		try {
			// computes the IP address and port number using Shared Preference
			SharedPreferences sharedPreferences = connection.context
					.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);

			String IP_ADDRESS = sharedPreferences.getString(
					"TcpIp", "");
			int SERV_PORT = sharedPreferences.getInt("TcpPort", 0);

			// server connection started
			connection.socket = new Socket();
			connection.socket.connect(new InetSocketAddress(IP_ADDRESS, SERV_PORT));
			connection.connected=true;
			Log.d(String.valueOf(IP_ADDRESS), String.valueOf(SERV_PORT));
		} 
		catch (Exception e) {
			// On any failure the flag is cleared and the partly made socket closed; the exception
			// is only printed, not rethrown.
			connection.connected=false;
			try {
				connection.socket.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}

			e.printStackTrace();
		}

	}
}
