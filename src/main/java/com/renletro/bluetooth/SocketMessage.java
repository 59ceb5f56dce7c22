/*
 * Wraps one TCP socket as a session with a generated id, and reads and writes framed packets
 * through PacketCodec. A packet on the wire is one head byte, a two-byte length whose value is the
 * body size plus two, the body, and one tail byte. readPacket reads exactly that much, unpacks it
 * and parses the result into the caller's Frame. writePacket serializes a Frame, packs it and
 * writes it only when packing returns 0. closeConnection can send a goodbye frame before closing,
 * and it clears the streams so later calls fail.
 */
package com.renletro.bluetooth;

import com.renletro.idcard.HexUtil;
import com.renletro.codec.PacketCodec;
import com.renletro.protocol.Frame;
import com.renletro.util.ByteUtil;
import com.renletro.util.IdGenerator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class SocketMessage
{
	public Socket socket;
	public Map extras;
	public String sessionId;
	public String remoteHost;
	public int remotePort;

	public DataInputStream inputStream;
	public DataOutputStream outputStream;

	public SocketMessage(Socket socket)
	{
		this.extras = new HashMap();
		// Each connection gets its own id, and extras starts empty for callers to fill.
		this.sessionId = IdGenerator.generate();

		this.socket = socket;

		if (socket != null)
		{
			// If getting either stream fails, the failure is swallowed and the stream fields may
			// stay null, so later send and receive calls throw IOException instead.
			try
			{
				this.inputStream = new DataInputStream(socket.getInputStream());
				this.outputStream = new DataOutputStream(socket.getOutputStream());
			}
			catch (IOException e)
			{
			}
			this.remoteHost = socket.getInetAddress().getHostAddress();
			this.remotePort = socket.getPort();
		}
	}

	public void send(Frame frame) throws IOException
	{
		if (this.outputStream == null)
		{
			throw new IOException("无法获取输出流");
		}

		if (frame == null)
		{
			throw new IOException("服务端获取输出异常");
		}

		writePacket(this, frame, this.outputStream);
	}

	/**
	 * Reads one packet into the given frame and returns that same frame. It blocks until a full
	 * packet arrives, and readFully throws if the stream ends first.
	 */
	public Frame receive(Frame frame) throws IOException
	{
		return readPacket(frame, this.inputStream,this);
	}

	/**
	 * When goodbye is true, a frame of type -1 is sent first and any send failure is ignored. Closing
	 * the socket also closes its streams, so the streams are only closed directly when there is no
	 * socket. All three fields are nulled afterwards, so later send and receive calls throw.
	 */
	public void closeConnection(boolean goodbye)
	{
		try {
			if (goodbye)
			{
				this.send(new Frame().setType((byte)-1 ));
			}
		}
		catch (IOException ex)
		{
		}
		finally
		{
			try
			{
				if (this.socket != null)
				{
					this.socket.close();
				}
				else
				{
					if (this.inputStream != null)
					{
						this.inputStream.close();
					}
					if (this.outputStream != null)
					{
						this.outputStream.close();
					}
				}
			}
			catch (IOException ex)
			{
			}
			this.inputStream = null;
			this.outputStream = null;
			this.socket = null;
		}
	}


	public static Frame readPacket(Frame frame, DataInputStream inputStream,SocketMessage connection) throws IOException
	{
		if (inputStream == null)
		{
			throw new IOException("无法获取输入流");
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] aHead = new byte[1];

		inputStream.readFully(aHead);
		data.write(aHead);

		byte[] dataLengthBuf = new byte[2];
		inputStream.readFully(dataLengthBuf);
		int dataLength = ByteUtil.bytesToInt(false, 0, 2, dataLengthBuf);
		data.write(dataLengthBuf);

		// The length field includes two extra bytes, so a value of 10 means an 8-byte body. Values
		// 0 and 1 are rejected.
		dataLength=dataLength-2;
		if (dataLength < 0)
		{
			throw new IOException("数据长度错误:" + (dataLength + 2));
		}

		byte[] dataBuf = new byte[dataLength];
		inputStream.readFully(dataBuf);
		data.write(dataBuf);

		byte[] tail = new byte[1];
		inputStream.readFully(tail);
		data.write(tail);


		short[] unpackedLength= new short[1];
		
		data.flush();//将可能存在的没有写入到io中的数据推送出来
		byte[]		packet= data.toByteArray();//推出之前写入的数据
		// The unpack buffer holds at least 3000 bytes, or the raw packet length if that is larger.
		byte[]		unpacked= new byte[Math.max(3000, packet.length)];

		SrLog.info("接收数据:"+packet.length+"\n"+ HexUtil.toHex(data.toByteArray(),1,0,packet.length));//
		
		// The codec writes the unpacked size into unpackedLength[0].
		int ret = PacketCodec.unpack(data.toByteArray(),(short) packet.length, unpacked, unpackedLength,2);//解包
		// The length reported in unpackedLength[0] is bounds-checked before it is used to copy out
		// of unpacked.
		if (unpackedLength[0] < 0 || unpackedLength[0] > unpacked.length)
		{
			throw new IOException("解包长度错误:" + unpackedLength[0]);
		}
		
 		SrLog.info("解包结果:"+ret+"\n"+ HexUtil.toHex(unpacked,1,0,unpackedLength[0]));//解包结果
 		
		// Only the first unpackedLength[0] bytes are handed to Frame.parse.
		byte[] newMsgbyte= new byte[unpackedLength[0]];
		System.arraycopy(unpacked,0,newMsgbyte,0,newMsgbyte.length);
		SrLog.info("len:"+unpackedLength[0]);
		frame.parse(newMsgbyte);
		return frame;
	}

	/**
	 * Errors are logged, not thrown, so send returns normally even when packing fails or the write
	 * throws.
	 */
	public static void writePacket(SocketMessage connection, Frame frame, DataOutputStream outputStream)
	{
		try
		{
			byte[] m_acCmd = frame.toBytes();
			SrLog.info("读头数据:"+m_acCmd.length+"\n"+ HexUtil.toHex(m_acCmd,1,0,m_acCmd.length));
			
			// Packed output goes into a fixed 4096-byte buffer.
			byte[] packed=new byte[4096];
			short[] packedLength= new short[1];

			SrLog.info("开始封包");
			int ret= PacketCodec.pack(m_acCmd,(short) m_acCmd.length,packed,packedLength,2);//组包
			SrLog.info("组包结果:"+ret+"len:"+packedLength[0]+"\n"+ HexUtil.toHex(packed,1,0,packedLength[0]));//组包结果

			// Nothing is written unless pack returns 0.
			if(ret==0)
			{
				outputStream.write(packed, 0, packedLength[0]);
				outputStream.flush();
			}
			else
			{
				SrLog.error("IdcardMsg.packMsg res err:"+ret);
			}

		}
		catch (Exception e)
		{
			SrLog.exception("IdcardMsg.packMsg exception:", e);
		}
	}
}
