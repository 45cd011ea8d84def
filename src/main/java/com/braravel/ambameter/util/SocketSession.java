/*
 * Holds a socket with its connection, sender and preferences, and shares these fields with the
 * reader thread. Each startListening call starts a new reader thread that reads the bytes
 * available once, parses them and writes the received text, command and split parts back into
 * these fields.
 */
package com.braravel.ambameter.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.braravel.ambameter.DataSendService;
import com.braravel.ambameter.support.TcpConnection;

import java.net.Socket;

/**
 * Listens on the Socket & processes the incoming data
 * 
 * 
 */
public class SocketSession {
	Socket socket;
	TcpConnection connection;
	String received,imei,command;
	DataSendService sender;
	String[] parts,alertParts;
	SharedPreferences prefs;
	private String lastSent = null;

	public SocketSession(TcpConnection connection, @SuppressWarnings("hiding") Socket socket, DataSendService sender) {
		this.connection = connection;
		this.socket = socket;
		this.sender = sender;
		parts = new String[50];
		alertParts = new String[50];
		// The reader takes the device IMEI from this preferences file.
		prefs = connection.context.getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
	}

	public void startListening() {
		new Thread(new SocketReader(this)).start();
	}
}
