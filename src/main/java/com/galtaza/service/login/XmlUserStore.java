/*
 * Keeps user profiles in users.xml in the app's files directory, mirrored by a map keyed by uid.
 * It also keeps two id slots, stored in the autoLogin and lastLogin elements. init must run first:
 * it builds the DOM parser, creates an empty document if the file is missing, then parses users
 * through readUserMap and UserProfile.fromMap. Each change edits the in-memory DOM and then
 * rewrites the whole file with saveDocument. Public methods lock the store, and map changes also
 * lock the synchronized map.
 */
package com.galtaza.service.login;

import android.content.Context;

import com.galtaza.util.CommonUtils;
import com.galtaza.util.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUserStore implements ProfileManager {
	
	protected Map<String, UserProfile> users = new HashMap<String, UserProfile>();
	protected UserProfile currentUser;
	protected Context context;
	protected File usersFile;
	protected File backupFile;
	protected DocumentBuilder builder;
	protected Document document;
	protected String autoLoginId = "";
	protected String lastLoginId = "";
	protected StringBuilder buffer = new StringBuilder();
	
	/**
	 * Creates the file and a DOM with a userinfos root holding empty autoLogin and lastLogin
	 * elements, then writes it out; builder must already be set.
	 */
	protected void createEmptyDocument() throws Exception{
		usersFile.createNewFile();
		document = builder.newDocument();
		Element root = document.createElement("userinfos");
		
		Element autologin = document.createElement("autoLogin");
		Element lastLogin = document.createElement("lastLogin");
		
		root.appendChild(autologin);
		root.appendChild(lastLogin);
		
		
		
		document.appendChild(root);
		this.saveDocument();
	}
	/**
	 * Creates the empty document only when the file is missing; an existing file is left for
	 * loadDocument to parse.
	 */
	protected void ensureFile() throws Exception{
		
		
		String dataDir = context.getFilesDir().getAbsolutePath();
		usersFile = 
			new File(dataDir + "/users.xml");
		if(!usersFile.exists()){
			createEmptyDocument();
		
			
		}
		
	
	}
	protected void loadDocument() throws Exception {
		// openFileInput takes the bare name and reads from the same files directory that
		// ensureFile uses.
		InputStream in = context.openFileInput(usersFile.getName());
		try {
			document = builder.parse(in);
		} finally {
			in.close();
		}
		
		
		Element root = document.getDocumentElement();
		NodeList userlist = root.getElementsByTagName("user");
		if (userlist.getLength() > 0){
			Element auto =  (Element)root.getElementsByTagName("autoLogin").item(0);
			// An empty slot element gives null; otherwise the value of its first child node is
			// used.
			this.autoLoginId =  auto.getChildNodes().getLength() == 0 ? null :  auto.getChildNodes().item(0).getNodeValue();
			
			
			auto =  (Element)root.getElementsByTagName("lastLogin").item(0);
			this.lastLoginId =  auto.getChildNodes().getLength() == 0 ? null :  auto.getChildNodes().item(0).getNodeValue();
			
			for (int i = 0; i < userlist.getLength(); i++) {
				Node node = userlist.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				
				
				Map<String, Object> map = null;
				UserProfile userinfo = null;
				// A user missing an expected element throws NullPointerException from getNodeText
				// and is skipped silently; other failures are printed and also skipped.
				try {
					Element element = (Element) node;
					map = this.readUserMap(element);
					userinfo = new UserProfile();
					userinfo.init(context);
					userinfo.fromMap(map);
					
				} catch (NullPointerException ex) {
					continue;
				}catch (Exception ex) {
					ex.printStackTrace();
					continue;
				}
				// If two users share a uid, the one read last wins.
				users.put(userinfo.uid, userinfo);
			}
			// If neither slot names a loaded user, every profile is dropped and the file is
			// recreated empty. Example: lastLogin "a" with users "b" and "c" loaded wipes all
			// three.
			if(!this.users.containsKey(this.lastLoginId) && !this.users.containsKey(this.autoLoginId)){
				this.lastLoginId = null;
				this.autoLoginId = null;
				this.users.clear();
				this.usersFile.delete();
				ensureFile();
			}
		}else{
			
			// With no user elements the slots are not read; this rewrites autoLogin as empty and
			// sets its id to null.
			this.removeProfile((String)null);
		}
	}

	@Override
	public synchronized void init(Context context) {
		try {
			this.context = context;
			
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			builder = builderFactory.newDocumentBuilder();
			
		
				
			// The map is wrapped before loading, so the later synchronized(users) blocks lock the
			// wrapper.
			users = Collections.synchronizedMap(users);
			ensureFile();
			loadDocument();
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			this.lastLoginId = null;
			this.autoLoginId = null;
			this.users.clear();
			this.usersFile.delete();
			try{
				ensureFile();
			}catch(Exception ex2){
				
			}
		} 
		catch(Exception ex){
			ex.printStackTrace();
			this.lastLoginId = null;
			this.autoLoginId = null;
			this.users.clear();
			this.usersFile.delete();
			try {
				this.ensureFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

	}

	/**
	 * Rewrites the whole file from the document root on every call; an IOException is printed and
	 * the stream is still closed.
	 */
	protected void saveDocument() {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(this.usersFile);
			new XmlSerializer(true).serialize(this.document
					.getDocumentElement(), out);
			out.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			CommonUtils.closeQuietly(out);
		}
	}

	
	@Override
	public synchronized void setProfile(UserProfile userinfo) {
		if(userinfo == null ){
			this.currentUser = null;
		}else{
			synchronized(this.users){
				this.updateProfile(userinfo);
				this.currentUser = userinfo;
					
			}
		}
	}

	
	@Override
	public synchronized UserProfile getProfile() {
		
		return this.currentUser;
	}
	
	/**
	 * Null text becomes an empty element and text is trimmed, so "  ab " is stored as "ab".
	 */
	protected Element createTextElement(Document doc, String name, String text) {
		 if(text == null){
			 text = "";
		 }
		 text = text.trim();
		 Element levelNode = doc.createElement(name);
		 levelNode.appendChild(doc.createTextNode(text));
		 return levelNode;
	}
	/**
	 * Reuses the shared buffer, cleared first, to turn the int into text.
	 */
	protected Element createIntElement(Document doc, String name, int val) {
		this.buffer.setLength(0);
		this.buffer.append(val);
		return  this.createTextElement(doc, name, this.buffer.toString());
	}
	
	protected Map<String, Object> readUserMap(Element root) {
		Map<String, Object> map = new HashMap<String, Object>();
		this.readNodeInto(map, root);
		return map;
	}
	// These section elements are read as nested maps; all other elements as plain text.
	protected void readNodeInto(Map<String, Object> map, Element root ) {
		List<Element> list = new ArrayList<Element>();
		NodeList users = root.getChildNodes();
		for ( int i = 0; i < users.getLength(); i++){
			Node node =  users.item(i);
			if(node.getNodeType() ==Node.ELEMENT_NODE){
				Element element = (Element) users.item(i);
				if(element.getNodeName().equals("matchcondition") 
						|| element.getNodeName().equals("searchcondition") 
						|| element.getNodeName().equals("mailtemplate")
						|| element.getNodeName().equals("setting")
						){
					list.add(element);
				}else{
					// Stores the text of the first element with this name anywhere under root,
					// through getNodeText; the value is null when that element is empty.
					map.put(element.getNodeName() , this.getNodeText(root,element.getNodeName().toString()));
				}
				
			}
		}
		// Sections are read after the plain values, each one recursively into its own map stored
		// under the section's name.
		for(Element e:list){
			Map<String, Object> submap = new HashMap<String, Object>();
			map.put(e.getNodeName(), submap);
			readNodeInto(submap, e);
		}
	}
	@SuppressWarnings("unchecked")
	protected void writeMap(Map<String, Object> src, Element root) {
		Map<String, Map<String, Object>> list  = new HashMap<String, Map<String, Object>>();
		for (String key : src.keySet()) {
			Object val = src.get(key);
			if (val instanceof Map) {
				list.put(key, (Map<String, Object>) val);
				continue;
			}
			String str = (String) val;
			root.appendChild(this.createTextElement(this.document, key, str));
		}
		Iterator<String> iterator = list.keySet().iterator(); 
		while(iterator.hasNext()){
			String key = iterator.next();
			Element tmp = this.document.createElement(key);
			root.appendChild(tmp);
			writeMap((Map<String,Object>)list.get(key), tmp);
		}
	}

	@Override
	public synchronized void updateProfile(UserProfile userinfo) {
		if(userinfo == null){
			throw new RuntimeException("userinfo can't be null.");
		}
		this.addProfile(userinfo);
		synchronized(this.users){
			String uid = userinfo.uid;
			try {
				this.users.put(uid, userinfo);
				Element root = this.document.getDocumentElement();
				Element user = this.document.createElement("user");
				this.writeMap(userinfo.toMap(), user);
				root.appendChild(user);
				this.saveDocument();
			} catch (Exception ex) {
				this.users.remove(userinfo.uid);
				ex.printStackTrace();
			}
		}
	}

	
	@Override
	public synchronized UserProfile getProfileByUid(String uid) {
		return this.users.get(uid);
	}

	
	@Override
	public synchronized void addProfile(UserProfile userinfo) {
		if(userinfo == null){
			throw new RuntimeException("userinfo can't bu null.");
		}
		synchronized(this.users){
			String uid = userinfo.uid;
			
			if (this.users.containsKey(uid)) {
				try {
					this.users.remove(uid);
					
					Element root = this.document.getDocumentElement();
					NodeList list  = (NodeList)(root.getElementsByTagName("user"));
					for(int i = 0; i < list.getLength();i++){
						Element element = (Element)list.item(i);
						// The uid is the first text child of the first uid descendant; a user
						// element without one throws and lands in the catch below.
						String nodeUid  = element.getElementsByTagName("uid").item(0).getChildNodes().item(0).getNodeValue();
						if(nodeUid.equals(uid)){
							root.removeChild(element);
							break;
						}
					}
					
					this.saveDocument();
				} catch (Exception ex) {
					this.users.put(uid, userinfo);
					ex.printStackTrace();
				}
			}
		}
		
	}

	
	@Override
	public synchronized List<UserProfile> getAllProfiles() {
		 // Returns a new list, so callers can change it without touching the store; its order
		 // follows the map.
		 List<UserProfile> list = new ArrayList<UserProfile>();
		 Iterator<UserProfile> iterator =  this.users.values().iterator();
		 while(iterator.hasNext()){
			 list.add(iterator.next());
		 }
		 return list;
	}

	
	@Override
	public synchronized void clearProfiles() {
		synchronized(this.users){
			this.users.clear();
			this.usersFile.delete();
			try {
				this.ensureFile();
			} catch (Exception ex) {
				this.document = null;
				ex.printStackTrace();
			}
		}
	}

	@Override
	public synchronized String getCurrentUid() {
		return this.autoLoginId;
	}

	
	@Override
	public synchronized void removeProfile(String uid) {
		if(this.document != null){
			Element root = this.document.getDocumentElement();
			NodeList list = root.getElementsByTagName("autoLogin");
			for(int i = 0; i < list.getLength(); i++){
				root.removeChild(list.item(i));
			}
			Element ele = this.document.createElement("autoLogin");
			root.appendChild(ele);
			ele.appendChild(this.document.createTextNode(uid == null ? "":uid));
			this.autoLoginId = uid;
			this.saveDocument();
		}
	}

	@Override
	public synchronized String getCurrentUsername() {
		return this.lastLoginId;
	}

	
	@Override
	public synchronized void setCurrentUid(String uid) {
		if(this.document != null){
			Element root = this.document.getDocumentElement();
			NodeList list = root.getElementsByTagName("lastLogin");
			for(int i = 0; i < list.getLength(); i++){
				root.removeChild(list.item(i));
			}
			Element ele = this.document.createElement("lastLogin");
			root.appendChild(ele);
			ele.appendChild(this.document.createTextNode(uid == null ? "":uid));
			
			this.lastLoginId = uid;
			this.saveDocument();
			
		}
	}
	/**
	 * Throws NullPointerException when no element has that name, which loadDocument relies on to
	 * skip incomplete users; an empty element gives null, otherwise all child node values are
	 * joined.
	 */
	public synchronized  String getNodeText(Element user, String nodeName) throws NullPointerException{
		Element element = (Element) user.getElementsByTagName(nodeName).item(0);
		if (element == null){
			throw new NullPointerException();
		}
		String str = null;
		NodeList list = element.getChildNodes();
		if(list.getLength() != 0){
			StringBuilder sb = new StringBuilder();
			for(int i = 0;i < list.getLength();i++){
				sb.append(list.item(i).getNodeValue());
			}
			str = sb.toString();
		}
		
		return str;
		
	}
	
	/**
	 * An empty element counts as 0; otherwise the first child's value is parsed, so "42" gives 42.
	 */
	public  synchronized int getNodeInt(Element user, String nodeName) throws NullPointerException{
		Element element = (Element)user.getElementsByTagName(nodeName).item(0);
		if (element == null){
			throw new NullPointerException();
		}
		return Integer.parseInt(element.getChildNodes().getLength() == 0 ? "0":element.getChildNodes().item(0).getNodeValue());
		
	}

}
