/*
 * Client for a store on the other end of one socket. put writes a command byte, then the key and
 * value each prefixed with its length, flushes, and reads the result byte. close sends only the
 * close command. Every public method is synchronized, so one thread's request and reply never
 * interleave with another's. A null socket marks the connection as closed.
 */
package org.seltanex.dbm.service.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.seltanex.dbm.MDbm;

/**
 * リモートMDbm.
 */
class MDbmRemote implements MDbm {

	/** ソケット. **/
	private Socket socket = null;

	/** 受信. **/
	private DataInputStream in = null;

	/** 送信. **/
	private DataOutputStream out = null;

	/**
	 * コンストラクタ.
	 * 
	 * @param socket
	 *            接続済みのソケットを設定します.
	 * @exception Exception IO例外.
	 */
	MDbmRemote(Socket socket) throws Exception {
		this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		this.socket = socket;
	}

	/** 要素を設定. **/
	@Override
	public synchronized void put(byte[] key, byte[] value) throws Exception {
		if (!isUse()) {
			throw new IOException("接続は既にクローズされています");
		} else if (key == null || key.length <= 0 || value == null || value.length <= 0) {
			// Empty or null input is rejected before anything is written, so the stream stays
			// aligned with the server.
			throw new IllegalArgumentException("引数は不正です");
		}
		String error;
		try {
			out.writeByte(MDbmDriverManager.COMMAND_PUT);
			MDbmDriverManager.writeBinary(out, key);
			MDbmDriverManager.writeBinary(out, value);
			// The stream is buffered, so without a flush the request may stay unsent while
			// result() blocks waiting for a reply.
			out.flush();
			error = result();
		} catch (IOException e) {
			// 通信エラーの場合は切断.
			destroy();
			throw e;
		}
		// A server-side error leaves the connection open, because its whole reply has been read;
		// only IO errors disconnect.
		if (error != null) {
			throw new IOException("MDbmサービスでエラーが発生しました: " + error);
		}
	}

	/** クローズ. **/
	@Override
	public synchronized void close() throws Exception {
		if (!isUse()) {
			return;
		}
		try {
			out.writeByte(MDbmDriverManager.COMMAND_CLOSE);
			out.flush();
			// The reply is read but its message is ignored; finally disconnects even if the send
			// fails.
			result();
		} finally {
			destroy();
		}
	}

	/** 使用チェック. **/
	@Override
	public synchronized boolean isUse() {
		return socket != null;
	}

	/** 応答を受信(エラーの場合はメッセージを返す). **/
	private String result() throws IOException {
		if (in.readUnsignedByte() == MDbmDriverManager.RESULT_SUCCESS) {
			return null;
		}
		// Any result byte other than success counts as an error, followed by a length-prefixed
		// UTF-8 message.
		return new String(MDbmDriverManager.readBinary(in), "UTF8");
	}

	/** 切断. **/
	private void destroy() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		socket = null;
		in = null;
		out = null;
	}
}
