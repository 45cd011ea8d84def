package com.braravel.ambameter.util;

import com.braravel.ambameter.support.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;

class SocketReader implements Runnable {
	final SocketSession owner;

	SocketReader(SocketSession owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			// Read the response from the Socket
			DataInputStream tcpInputStream = new DataInputStream(
					new BufferedInputStream(owner.socket.getInputStream()));
			// available() only counts bytes already buffered, so nothing blocks here. If nothing
			// has arrived, the received value left on the owner is processed again.
			int availableLength = tcpInputStream.available();

			if (availableLength > 0) {
				byte[] receivedBytes = new byte[availableLength];
				tcpInputStream.read(receivedBytes);
				owner.received = new String(receivedBytes);
				owner.received = owner.received.trim();
			}

			DatabaseHelper databaseHelper = new DatabaseHelper(owner.connection.context);
			owner.imei = owner.prefs.getString("DeviceImeiNo", "");
			
			if (owner.received == null || owner.received.length() == 0) // nothing received
				;
			else { // Process the Received Message Accordingly
				
				// The command words are matched whatever their case; the text keeps its own case.
				if (!owner.received.toLowerCase(Locale.ENGLISH)
						.startsWith("##alrt&")) {

					// Start and end markers are stripped, then fields are split on commas. For
					// example, "vehst,12" gives ["vehst","12"].
					owner.command = owner.received
							.replace(
									com.braravel.ambameter.support.TimeFormatter.PACKET_START, "")
							.trim();
					owner.command = owner.command
							.replace(
									com.braravel.ambameter.support.TimeFormatter.PACKET_END, "")
							.trim();
					owner.parts = owner.command.split(",");
					// split drops trailing empty strings, so a command made only of commas yields
					// length 0.
					if (owner.parts.length == 0)
						return;
					owner.parts[0] = owner.parts[0].toLowerCase(Locale.ENGLISH);

					// If the Received Message starts with vid,aid or cmd it
					// will be processed as media settings
					if (owner.parts[0].equals("vid")
							|| owner.parts[0].equals("aid")
							|| owner.parts[0].equals("cmd")) {
						databaseHelper.saveMediaData(owner.parts, owner.connection, owner.imei);
						
					} else if (owner.parts[0].equals("vehst")) {
						// Update the vehicle status here
						if (owner.parts.length > 1) {
							databaseHelper.deleteVehicleStatus(owner.parts[1]);
						}
						
					} else if (owner.parts[0].equals("panic")) {
												
					} else if (owner.parts[0].equals("msg")) {
						// The message text is everything from index 2 on, commas included, and
						// shorter packets are ignored.
						if (owner.parts.length > 2) {
							owner.sender.alertDriver(owner.command.split(",", 3)[2]);
						}
					} else if (owner.parts[0].equals("ann")) {
						if (owner.parts.length > 1) {
							owner.sender.setHomeMessage(owner.command.split(",", 2)[1]);
						}
					} else if (owner.parts[0].equals("cnl")) {
						if (owner.parts.length > 1) {
							owner.sender.setUserLocationMessage(owner.parts[1]);
						}
					} 	

				} else {
					// Every "##" and "@@" is removed, then the text is split on "&". For example,
					// "##alrt&x&id@@" gives alrt, x, id.
					owner.command = owner.received.replace("##", "").trim();

					owner.command = owner.command.replace("@@", "").trim();
					owner.alertParts = owner.command.split("&");
					// Alerts addressed to this device are saved to the Database
					if(owner.alertParts.length > 2 && owner.alertParts[0].equalsIgnoreCase("alrt") && owner.alertParts[2].equals(owner.imei)){
						databaseHelper.saveCustomerData(owner.alertParts, owner.connection, owner.imei);						
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
