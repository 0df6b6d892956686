/*
 * Keeps one TCP connection through a SocketChannel, sends UTF-8 text and hands received text to
 * listeners as messages split on '#'. Calls must go Init, then Start, then Send; Stop closes the
 * channel and fires the close listeners. Start runs Receive on its own thread, and the shared
 * socketStatus field decides what every method does: Send works and Receive keeps looping only
 * while it is Open. When the receive thread sees the connection end, it calls Stop itself.
 */
package com.fw.gps.util;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// NIO客户端
public class AsyncClient {
	private SocketChannel sc;
	private String host = "app.server.example";
	private int port = 7700;

	private Thread ReceiveThread;

	// 事件
	private Vector<ReceiveListener> ReceiveRepository = new Vector<AsyncClient.ReceiveListener>();
	private Lock ReceiveRepositorylock = new ReentrantLock();

	private Vector<SocketCloseListener> SocketCloseRepository = new Vector<AsyncClient.SocketCloseListener>();
	private Lock SocketCloseRepositorylock = new ReentrantLock();

	// 类初始化状态
	public SocketStatus socketStatus; // socket状态

	// 类线程锁
	private Lock scLock = new ReentrantLock();

	/**
	 * Changing MAX_LENGTH after construction does not resize r_buff or w_buff, which are allocated
	 * from it when the object is created.
	 */
	public int MAX_LENGTH = 1024 * 8;

	// 常用数据
	public ByteBuffer r_buff = ByteBuffer.allocate(MAX_LENGTH); // 读缓存
	public ByteBuffer w_buff = ByteBuffer.allocate(MAX_LENGTH); // 写缓存

	// Socket地址
	InetSocketAddress addr = new InetSocketAddress(host, port);
	/**
	 * Holds text received after the last '#' until the rest of that message arrives.
	 */
	private StringBuffer r_str = new StringBuffer();// 客户端发送返回数据用户断包

	/**
	 * 初始化Socket客户端
	 */
	public void Init() {
		// Init must run before Start: it sets the Padding state that Start checks and creates the
		// channel and the receive thread.
		this.socketStatus = SocketStatus.Padding;
		try {
			sc = SocketChannel.open();
			ReceiveThread = new Thread() {
				public void run() {
					Receive();
				}
			};
		} catch (IOException e) {
			Log.e("AsyncClient.AsyncClient", e.getMessage());
		}
	}

	/**
	 * 启动Socket客户端
	 * 
	 * @return
	 */
	public boolean Start() {
		try {
			// Unless the state is Padding, Start does nothing and still returns true, so a second
			// call does not reconnect.
			if (socketStatus == SocketStatus.Padding) {
				Log.i("AsyncClient.Start", "Connecting now...");
				
				// The channel is in its default blocking mode, so connect waits for the connection
				// and the finishConnect loop ends at once.
				sc.connect(addr);
				
				while (!sc.finishConnect()) {

				}
				Log.i("AsyncClient.Start", "Connection has been established!...");
				// Open must be set before the thread starts, because Receive loops only while the
				// state is Open.
				socketStatus = SocketStatus.Open;

				ReceiveThread.start();// 启动接收线程
				Log.i("AsyncClient.Start", "Start Receive");
			}
		} catch (Exception e) {
			// Any failure here, including an unresolved address, leaves the client in
			// ConnectError, and later Start calls do not try again.
			socketStatus = SocketStatus.ConnectError;
			return false;
		}
		return true;
	}

	/**
	 * 停止Socket客户端
	 */
	public void Stop() {
		// Stop must be set first because CloseSocket only closes the channel and notifies
		// listeners when it sees this state.
		socketStatus = SocketStatus.Stop;
		ReceiveThread = null;
		CloseSocket();
	}

	/**
	 * 发送数据
	 * 
	 * @param str
	 * @return
	 */
	public boolean Send(String str) {
		return Send(str, 0);
	}

	/**
	 * 发送数据
	 * 
	 * @param str
	 * @param index
	 *            重试次数
	 * @return
	 */
	private boolean Send(String str, int index) {
		try {
			if (socketStatus == SocketStatus.Open) {
				byte[] buff = str.getBytes("UTF8");
				// Messages longer than the 8192-byte write buffer are refused, not split.
				if (buff.length > w_buff.capacity()) {
					return false;
				}
				System.arraycopy(buff, 0, w_buff.array(), 0, buff.length);
				// arraycopy fills the backing array without moving the position, so flip resets
				// the position to 0 and limit then exposes exactly the copied bytes.
				w_buff.flip();
				w_buff.limit(buff.length);
				// One write may send only part of the buffer, so it repeats until nothing remains.
				while (w_buff.hasRemaining()) {
					sc.write(w_buff);
				}
				Log.i("AsyncClient.Send", str);
				w_buff.clear();
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			Log.e("AsyncClient.Send", e.getMessage());
			// Each failure resends the whole message; index runs from 0 to 6, so there are at most
			// seven attempts.
			if (index <= 5) {
				return Send(str, index + 1);
			} else {
				return false;
			}
		}
	}

	/**
	 * 接收数据
	 */
	private void Receive() {
		// 读取服务器发送来的数据到缓冲区中
		int len = 0;

		// 读取成功
		while (socketStatus == SocketStatus.Open) {
			r_buff.clear();
			try {
				// A read error is handled like a closed connection: len becomes 0 and the Stop
				// branch below ends the loop.
				len = sc.read(r_buff);
			} catch (IOException e1) {
				e1.printStackTrace();
				len = 0;
			}
			// read returns -1 at end of stream, which also takes the Stop branch.
			if (len > 0) {
				r_buff.flip();
				try {
					byte[] buff = new byte[len];
					System.arraycopy(r_buff.array(), 0, buff, 0, buff.length);
					String retstr = new String(buff, "UTF-8");
					Log.i("AsyncClient.Receive", retstr);
					r_str.append(retstr);
					// Splits on '#': with r_str holding "ab#cd#e", listeners get "ab" and then
					// "cd", and "e" waits for the next read; the '#' itself is never passed on.
					while (true) {
						int index = r_str.indexOf("#");
						if (index >= 0) {
							notifyReceive(r_str.substring(0, index));
							r_str.delete(0, index + 1);
						} else {
							break;
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				// 连接断开
				this.Stop();
				break;
			}
		}
	}

	/**
	 * 关闭Socket句柄
	 */
	private void CloseSocket() {
		// 关闭Socket，并触发
		scLock.lock();
		try {
			// With scLock held, a second Stop finds the channel already closed and does not notify
			// the close listeners again.
			if (sc.isOpen()) {
				if (socketStatus == SocketStatus.Stop) {
					Log.i("AsyncClient.CloseSocket", "Socket has been closed...");
					// Close listeners run before the socket is shut down, on whichever thread
					// called Stop, which can be the receive thread.
					notifySocketClose();

					if (!sc.socket().isClosed()) {
						sc.socket().shutdownInput();
						sc.socket().shutdownOutput();
						sc.socket().close();
					}
					sc.close();
				}
			}
		} catch (IOException e) {
			Log.e("AsyncClient.CloseSocket", e.getMessage());
		} finally {
			scLock.unlock();
		}
	}

	// 事件处理
	public void addReceiveListener(ReceiveListener listener) {
		ReceiveRepositorylock.lock();
		try {
			ReceiveRepository.addElement(listener);
		} finally {
			ReceiveRepositorylock.unlock();
		}
	}

	public void removeReceiveListener(ReceiveListener listener) {
		ReceiveRepository.remove(listener);
	}

	/**
	 * Runs on the receive thread once per complete message, calling listeners in the order they
	 * were added.
	 */
	public void notifyReceive(String content) {
		for (Enumeration<ReceiveListener> e = ReceiveRepository.elements(); e
				.hasMoreElements();) {
			e.nextElement().onReceive(content);
		}
	}

	public static interface ReceiveListener extends EventListener {
		public void onReceive(String content);
	}

	public void addSocketCloseListener(SocketCloseListener listener) {
		SocketCloseRepositorylock.lock();
		try {
			SocketCloseRepository.addElement(listener);
		} finally {
			SocketCloseRepositorylock.unlock();
		}
	}

	public void removeSocketCloseListener(SocketCloseListener listener) {
		SocketCloseRepository.remove(listener);
	}

	/**
	 * Called from CloseSocket while scLock is held, before the socket is closed.
	 */
	public void notifySocketClose() {
		for (Enumeration<SocketCloseListener> e = SocketCloseRepository
				.elements(); e.hasMoreElements();) {
			e.nextElement().onSocketClose();
		}
	}

	public static interface SocketCloseListener extends EventListener {
		public void onSocketClose();
	}
}
