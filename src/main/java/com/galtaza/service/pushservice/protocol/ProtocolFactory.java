/*
 * Turns raw push JSON into Protocol objects and reads framed streams. parseRawMessage reads the
 * cmd field, looks up a class name in msgImpls, creates that class by reflection and lets it parse
 * the same JSON; readHeader skips a header ended by a blank line, readSectionLen and
 * readSectionData read length-prefixed sections, and bytesToInt and intToByteArray convert between
 * ints and four big-endian bytes.
 */
package com.galtaza.service.pushservice.protocol;

import com.galtaza.util.CommonUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProtocolFactory {

	/**
	 * Shared instance from getInstance; the constructor is public, so further instances, each with
	 * its own map, can still be made.
	 */
	protected static final ProtocolFactory pf = new ProtocolFactory();

	public static ProtocolFactory getInstance() {
		return pf;
	}

	/**
	 * Keys are cmd codes and values fully qualified class names; codes 126 and 200 share one
	 * class.
	 */
	protected Map<String, String> msgImpls = new HashMap<String, String>();
	protected static int RESULTLENGTH = 5 * 1024;

	public ProtocolFactory(){
		msgImpls.put("120", "com.galtaza.service.pushservice.protocol.PushOfflineProtocol");
		msgImpls.put("122", "com.galtaza.service.pushservice.protocol.PushChatProtocol");
		msgImpls.put("123", "com.galtaza.service.pushservice.protocol.PushSystemProtocol");
		msgImpls.put("124", "com.galtaza.service.pushservice.protocol.PushLikeProtocol");
		msgImpls.put("125", "com.galtaza.service.pushservice.protocol.PushSeenProtocol");
		msgImpls.put("126", "com.galtaza.service.pushservice.protocol.PushMutualLikeProtocol");
		msgImpls.put("127", "com.galtaza.service.pushservice.protocol.PushChatTxtProtocol");
		msgImpls.put("128", "com.galtaza.service.pushservice.protocol.PushChatVoiceProtocol");
		msgImpls.put("200", "com.galtaza.service.pushservice.protocol.PushMutualLikeProtocol");
		msgImpls.put("129", "com.galtaza.service.pushservice.protocol.PushCallDefinedProtocol");
		msgImpls.put("130", "com.galtaza.service.pushservice.protocol.PushProfileProtocol");
		msgImpls.put("131", "com.galtaza.service.pushservice.protocol.PushWebViewProtocol");
		msgImpls.put("132", "com.galtaza.service.pushservice.protocol.PushTopicProtocol");
		msgImpls.put("133", "com.galtaza.service.pushservice.protocol.PushTopicDetailsProtocol");
		msgImpls.put("134", "com.galtaza.service.pushservice.protocol.PushSquareProtocol");
	}
	
	public Protocol parseRawMessage(String json) {
		Protocol mi = null;
		try {
			// Null or empty input returns null without parsing.
			if (json == null || CommonUtils.isEmpty(json)) {

			} else {
				JSONObject pushMessage = new JSONObject(json);
				String cmdCode = pushMessage.optString("cmd");
				// An unknown code gives no class name, so null is returned.
				String className = msgImpls.get(cmdCode);
				if (className != null) {
					// Each mapped class needs a public no-argument constructor for newInstance;
					// any failure here or in the JSON parse is printed and null is returned.
					Class<?> c = Class.forName(className);
					mi = (Protocol) c.newInstance();
					mi.parseBinary(json);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mi;
	}

	public static void readHeader(InputStream is) throws IOException, SocketException {
		StringBuilder ss = new StringBuilder();
		StringBuilder ts = new StringBuilder();
		byte[] oneByte = new byte[1];
		// The loop also stops when the stream ends, so a header without the blank line consumes
		// the whole stream.
		while(is.read(oneByte, 0, 1) > 0) {
			// Appending a byte writes its decimal value, so CR LF CR LF adds 13, 10, 13, 10 and
			// the text ends in 13101310.
			ss.append(oneByte[0]);
			ts.append((char)oneByte[0]);
			// bytes 13,10,13,10 (CRLF CRLF) end the header
			if(ss.toString().indexOf("13101310") != -1) {
				break;
			}
		}
	}

	protected int readSectionLen(DataInputStream streamReader) throws IOException, SocketException, OutOfMemoryError {
		// The length prefix is four big-endian bytes, e.g. 00 00 01 02 gives 258.
		byte[] data = readSectionData(streamReader, 4);
		return (bytesToInt(data));
	}
	
	
	protected byte[] readSectionData(DataInputStream streamReader, int expectLen) throws IOException, SocketException, OutOfMemoryError {
		byte[] wholeData = new byte[expectLen];
		int readLen = 0;
		int sectLen = 0;
		// Reads until expectLen bytes arrive or read reports end of stream; the returned array is
		// always expectLen long, with unread positions left as zero.
		while(readLen < expectLen) {
			sectLen = streamReader.read(wholeData, readLen, expectLen - readLen);
			if(sectLen <= 0) {
				break;
			}
			readLen += sectLen;
		}
		return wholeData;
	}
	
	public static int bytesToInt(byte[] b) {
		int intValue=0;
		for (int i=0;i<b.length;i++){
			// Masking with 0xFF stops sign extension, and the first byte is shifted 24 bits, so
			// the input is taken as four big-endian bytes.
			intValue += (b[i] & 0xFF) << (8 * (3-i));
		}
		return intValue;
	}

	public static byte[] intToByteArray(int value) {
		byte[] b=new byte[4];
		for(int i=0;i<4;i++){
			int offset = (b.length-1-i)*8;
			// Highest byte first, matching bytesToInt: 258 gives {0,0,1,2} and -1 gives four 0xFF
			// bytes, which bytesToInt turns back into -1.
			b[i]=(byte)((value>>offset)&0xFF);
		}
		return b;
	}
}
