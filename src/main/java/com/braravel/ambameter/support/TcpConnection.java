package com.braravel.ambameter.support;

import android.content.Context;

import com.braravel.ambameter.DataSendService;
import com.braravel.ambameter.util.SocketSession;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpConnection {
	// TCP connection details
	public Socket socket = null;
	private ServerSocket serverSocket = null;
	Boolean connected = false;

	public Context context; // context of the invoking activity
	
	private DataSendService dataSendService;
	
	public TcpConnection(Context context, DataSendService dataSendService){
		this.context = context;
		this.dataSendService=dataSendService;
	}

	/**
	 * Connecting to the server using TCP socket connection invoked from
	 * DataSendService class.
	 * 
	 */
	public void connect() {
		// Connecting runs off the main thread, as Android forbids network I/O there; this returns
		// before the socket is connected.
		new Thread(new ConnectTask(this)).start(); // invoking Runnable class for connecting to
										// server

	}

	/**
	 * Create TCP Writer/OutputStream to send data and start a session on the socket
	 * 
	 * @param message
	 *            message to be sent to the server
	 */

	public void sendMessage(String message) {

		try {
		
			// Until ConnectTask has set socket, this fails, is caught and leaves connected false.
			PrintWriter printWriter = new PrintWriter(this.socket.getOutputStream());

			// writing message in the stream
			printWriter.write(message + '\n');
			printWriter.flush();
			// Every successful send starts a new SocketSession on the same socket.
			new SocketSession(this,socket,dataSendService).startListening();
			connected=true;
		}

		catch(Exception e){
			connected=false;
			e.printStackTrace();
			try {
				// Any send failure closes the socket; later sends fail until connect() runs again.
				socket.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	/**
	 * disconnect the TCP connection
	 * 
	 */

	public void disconnect(){
		if(socket!=null){
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
