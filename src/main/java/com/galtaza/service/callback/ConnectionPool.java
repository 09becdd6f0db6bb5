/*
 * Spreads HTTP requests over a list of pooled HttpConnection workers and keeps that list near a
 * target size taken from the network speed. init must run first: it stores the context, sizes the
 * pool and subscribes to NETWORK_CONNECTION_ON, which later triggers a resize. Each send first
 * brings the list toward poolSize through adjustSize, then hands the request to the connection
 * with the shortest queue. Cancel, unregister, start and stop fan out to every connection, because
 * a caller cannot tell which connection holds its request.
 */
package com.galtaza.service.callback;

import android.content.Context;

import com.galtaza.service.ServiceLocator;
import com.galtaza.service.event.EventListener;
import com.galtaza.service.login.UserProfile;
import com.galtaza.service.network.NetStatusWatcher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ConnectionPool implements HttpRequestSender, EventListener {
    /**
     * Used both as the starting poolSize and as the size chosen for low-speed networks.
     */
    protected int defaultSize = 2;
	/**
	 * The target connection count; adjustSize moves the real list toward it.
	 */
	protected int poolSize = defaultSize;
	protected Context context;
	
    /**
     * The live pool; adjustSize grows or shrinks it during init, every send and every network
     * event.
     */
    protected List<HttpConnection> connections =
    	new ArrayList<HttpConnection>();

    /**
     * Must run before any send, because context stays null until it is set here.
     */
    public void init(Context context) throws Exception {
    	this.context = context;
    	// 初始化poolSize
    	this.updatePoolSize();
    	// 添加事件监听
    	ServiceLocator.getInstance(
    			context).getEventDispatcher().subscribe(this, 
    					"NETWORK_CONNECTION_ON");    	
    }
    
    /**
     * standalone is cleared before initialize and the connection is started before it is returned;
     * each pooled connection also subscribes itself to connection error events.
     */
    protected HttpConnection createConnection(Context context) throws Exception {
        HttpConnection connection = new HttpConnection();
        connection.standalone = false;
        
        connection.initialize(context);
        connection.start();
        connection.pooled = true;
        
        ServiceLocator.getInstance(context).getEventDispatcher().subscribe(
        		connection, "com.galtaza.http.ConnectionError");
        return connection;
    }

    /**
     * Only a strictly shorter queue replaces the current pick, so ties go to the earliest
     * connection; queue sizes 3, 1, 1 pick the second one. An empty list returns null.
     */
    protected HttpConnection pickLeastLoaded(List<HttpConnection> connections) {
    	HttpConnection pick = null;
    	for(HttpConnection conn:connections) {
    		if (pick == null) pick = conn;
    		
    		else if (pick.getQueueSize() > conn.getQueueSize()) pick = conn;
    	}
    	return pick;
    }
    
    /**
     * When the list already matches size, nothing changes.
     */
    protected void adjustSize(Context context, int size) throws Exception {
        /* XXX dynamic shrink and expand */
        if (this.connections.size() > size) { // shrink
        	this.shrinkTo(size);
        } else if (this.connections.size() < size) { // expand
        	this.addConnections(context, size);
        }
    }
    
    /**
     * size is the total to reach, not a count to add: with 2 connections and size 5, three are
     * created. If a creation throws, the connections already added stay in the pool.
     */
    protected void addConnections(Context context, int size) throws Exception {
		while(this.connections.size() < size) {
			this.connections.add(this.createConnection(context));
		}    	
    }
    
    /**
     * Only connections with an empty queue are stopped, so the pool can stay above size: with 5
     * connections, a target of 2 and one idle connection, 4 remain.
     */
    protected void shrinkTo(int size) {
        List<HttpConnection> idleConnection = 
        	new LinkedList<HttpConnection>();
        for (HttpConnection connection : this.connections) {
            if (connection.getQueueSize() == 0) {
            	idleConnection.add(connection);
            }
        }                
		// Stops once the target is reached or no idle candidates are left.
		while(this.connections.size() > size && !idleConnection.isEmpty()) {
			HttpConnection connection = idleConnection.remove(0);
			this.connections.remove(connection);
			connection.stop();
		}   	
    }

    /* (non-Javadoc)
     * @see com.galtaza.service.callback.HttpRequestSender#sendDirectRequest(com.galtaza.service.callback.ResponseCallback, java.lang.String[], java.lang.String, java.lang.String)
     */
    @Override
    public Object sendDirectRequest(ResponseCallback sender, String[] params, String serviceName, String method) {
    	// 调整连接池参数
    	try {
			// A resize failure is only printed, and the request still goes to whichever
			// connections already exist.
			this.adjustSize(this.context, this.poolSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
        HttpConnection connection = this.pickLeastLoaded(this.connections);
        return connection.sendDirectRequest(sender, params, serviceName, method);
    }
 
    /* (non-Javadoc)
     * @see com.galtaza.service.callback.HttpRequestSender#sendRequestWithParams(com.galtaza.service.callback.ResponseCallback, java.lang.String[], java.util.HashMap, java.lang.String, java.lang.String)
     */
    @Override
    public Object sendRequestWithParams(ResponseCallback sender, String[] params, HashMap<String, String> postData,
            String serviceName, String method)
    {
    	// 调整连接池参数
    	try {
			this.adjustSize(this.context, this.poolSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
        HttpConnection connection = this.pickLeastLoaded(this.connections);
        return connection.sendRequestWithParams(sender, params, postData, serviceName, method);
    }

    @Override
    public Object sendUploadRequest(
    		ResponseCallback sender, 
    		String[] params, 
    		String formName, 
    		InputStream inputStream, 
    		String serviceName, 
    		String method) {
        return null;
    }

    @Override
    public void unregisterListener(ResponseCallback sender) {
        for (HttpConnection connection : this.connections) {
            connection.unregisterListener(sender);
        }
    }

    @Override
    public void cancelRequest(Object id) {
        for (HttpConnection connection : this.connections) {
            connection.cancelRequest(id);
        }
    }

    @Override
    public byte[] login(AutoLoginHelper autoLoginHelper) throws Exception {
        throw new RuntimeException("not implemented");
    }

    @Override
    public void reset() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public boolean isCancelled(Object id) {
        for (HttpConnection connection : this.connections) {
            if (connection.isCancelled(id)) return true;
        }
        return false;
    }

    @Override
    public int getErrorCode() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public void start() {
        for (HttpConnection connection : this.connections) {
            connection.start();
        }
    }

    @Override
    public void stop() {
        for (HttpConnection connection : this.connections) {
            connection.stop();
        }
    }

    @Override
    public String getToken() {
        throw new RuntimeException("not implemented");
    }
    
    public String getKey() {
        throw new RuntimeException("not implemented");    	
    }

    @Override
    public int getServiceType() {
        return this.connections.size();
    }

    @Override
    public UserProfile parseUserInfo(String userInfo, String userName, String password,
            String loginType, int openType, String openId) {
        return null;
    }

    @Override
    public boolean reLogin() {
        return false;
    }

    @Override
    public String getUrlPrefix() {
        return null;
    }

    @Override
    public void logout() {
    }
    
    /* (non-Javadoc)
     * 更新ConnexctionPool的连接数量
     */
    protected void updatePoolSize() {
		// High speed sets 5 and low speed sets defaultSize; any other type keeps the current
		// poolSize. The new size is applied at once instead of waiting for the next send.
		NetStatusWatcher nsw = 
			ServiceLocator.getInstance(this.context).getNetStatusWatcher();
		// 流量情况调整连接池种链接数量
		if (nsw.getConnectionType() == "MOBILE_CONNECTION_TYPE_HIGH_SPEED") { // 高速连接
			this.poolSize = 5;
		} else if (nsw.getConnectionType() == "MOBILE_CONNECTION_TYPE_LOW_SPEED") { // 低速连接
			this.poolSize = this.defaultSize;
		}
		try {
			this.adjustSize(this.context, this.poolSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	@Override
	public void onEvent(Object sender, String type) {
		// Only the event type subscribed in init leads to a resize.
		if ("NETWORK_CONNECTION_ON".equals(type)) {
			this.updatePoolSize();
		}
	}
}
