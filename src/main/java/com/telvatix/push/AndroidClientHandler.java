/*
 * Implements length-prefixed framing over TCP: each packet is a 4-byte big-endian length followed
 * by that many bytes, UTF-8 text when strings are involved. Callers open a socket with
 * getConnection, write frames with sendDataPack, read them with readDataPack or
 * readStringDataPack, and close everything with closeConnection or exceptionCaught. main runs that
 * sequence as a test client: it connects, sends one credential frame, then prints received frames
 * until a read fails.
 */
package com.telvatix.push;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class AndroidClientHandler {

	public Socket getConnection(String serverIP, int serverPort, int timeout) throws Exception {
		Socket socket = new Socket();
		SocketAddress remoteAddress = new InetSocketAddress(serverIP, serverPort);
		// connect blocks for at most timeout ms, e.g. 15000 when called from the connector; the
		// read timeout set next is separate.
		socket.connect(remoteAddress, timeout);
		// 使用超时需要注意，SocketTimeoutException：可能在本地计算机上引起，因此需要适当的异常处理。
		socket.setSoTimeout(1000 * 60 * 3);
		System.out.println("connection succussfully server " + serverIP + " serverPort " + serverPort);
		return socket;
	}

	/**
	 * 读取固定长度数据包
	 * 
	 * @param socket
	 * @return
	 * @throws Exception
	 */
	public byte[] readDataPack(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// readInt takes four bytes big-endian; a negative length makes the allocation throw, and
		// readFully throws EOFException if the stream ends before len bytes.
		int len = in.readInt();
		byte[] buff = new byte[len];
		in.readFully(buff);
		return buff;
	}

	public String readStringDataPack(Socket socket) throws Exception {
		byte[] b = readDataPack(socket);
		String info = null;
		try {
			info = new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 发送固定长度的数据包
	 * 
	 * @param socket
	 * @param content
	 * @throws Exception
	 */
	public void sendDataPack(Socket socket, String content) throws Exception {
		byte[] contentUtf = content.getBytes("UTF-8");
		// The buffer is sized for the 4-byte prefix plus the payload, so the whole frame goes out
		// in one flush. The wrappers are not closed, because closing them would close the socket.
		BufferedOutputStream bufferOutPutStream = new BufferedOutputStream(socket.getOutputStream(), 4
				+ contentUtf.length);
		DataOutputStream out = new DataOutputStream(bufferOutPutStream);
		out.writeInt(contentUtf.length);
		out.write(contentUtf);
		out.flush();
	}

	/**
	 * 关闭连接的输入输出流和socket
	 * 
	 * @param socket
	 */
	public void closeConnection(Socket socket) {
		if (socket != null) {
			try {
				// Closing the input stream closes the socket, so the output-stream call that
				// follows may throw; that IOException is caught and the finally block still calls
				// socket.close.
				if (socket.getInputStream() != null) {
					socket.getInputStream().close();
				}
				if (socket.getOutputStream() != null) {
					socket.getOutputStream().close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void exceptionCaught(Socket socket, Exception e) {
		if (e != null) {
			e.printStackTrace();
		}
		// Accepts a null socket, as when connect itself failed and no socket was returned.
		closeConnection(socket);
	}

	public static void main(String[] args) {
		String serverIP = "192.168.10.3";
		int serverPort = 10001;
		
		AndroidClientHandler handler = new AndroidClientHandler();
		Socket socket = null;
		try {
			socket = handler.getConnection(serverIP, serverPort, 5000);
		} catch (Exception e) {
			handler.exceptionCaught(socket, e);
			return;
		}
		if (socket.isConnected()) {
			System.out.println("<connected>");

			String authString = "demo_user:demo_password";
			try {
				handler.sendDataPack(socket, authString);
			} catch (Exception e) {
				handler.exceptionCaught(socket, e);
				return;
			}
			System.out.println("authenticate successfully");

			// Loops until a read fails, e.g. at the 3-minute read timeout, which closes the socket
			// and ends main.
			while (true) {
				byte[] b = null;
				try {
					b = handler.readDataPack(socket);
				} catch (Exception e) {
					handler.exceptionCaught(socket, e);
					break;
				}
				
				String info = null;
				try {
					info = new String(b, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				System.out.println("client receive push content " + info);
			}
		}
	}
}
