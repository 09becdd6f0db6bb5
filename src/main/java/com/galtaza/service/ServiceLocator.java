/*
 * Keeps one process-wide registry that builds, initialises and caches the app's shared services on
 * demand, each behind a synchronized getter on the same object. getInstance starts
 * StartServicePoolService, creates the registry with the application context and loads the
 * configuration. From then on each getter builds its service on its first call and returns the
 * cached object afterwards. Some getters lean on others: getHttpSession registers with the event
 * bus, getFileManager and getPushDatabase build the file services they read, and getPushService
 * and getPushManager create each other. releaseServices and clearCachedServices drop cached
 * entries so that the next getter call builds fresh ones.
 */
package com.galtaza.service;

import android.content.Context;
import android.content.Intent;

import com.galtaza.service.account.CacheManager;
import com.galtaza.service.account.ConcurrentCacheManager;
import com.galtaza.service.cache.ConfigKeys;
import com.galtaza.service.cache.XmlConfig;
import com.galtaza.service.callback.ConnectionPool;
import com.galtaza.service.callback.HttpConnection;
import com.galtaza.service.callback.HttpDataManager;
import com.galtaza.service.callback.HttpRequestSender;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.service.chat.FaceManager;
import com.galtaza.service.event.EventBus;
import com.galtaza.service.file.FileCache;
import com.galtaza.service.file.FileCacheTracker;
import com.galtaza.service.file.FileDatabase;
import com.galtaza.service.file.FileDownloader;
import com.galtaza.service.file.FileSyncer;
import com.galtaza.service.file.VolleyImageLoader;
import com.galtaza.service.location.LocationProvider;
import com.galtaza.service.location.LocationServiceImpl;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.service.login.XmlUserStore;
import com.galtaza.service.network.NetStatusWatcher;
import com.galtaza.service.pushservice.MyPushManager;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.util.ConfigLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

/**
 * Implements a service locator for common services used within the application.
 * <p>
 * Each service in this class is a singleton that is created the first time the appropriate service's accessor method is
 * called.
 */
public class ServiceLocator
{
    /**
     * Set once by getInstance under the class lock; every other field stays null until its getter
     * first builds it.
     */
    protected static ServiceLocator instance = null;
    /**
     * Holds the application context rather than the caller's, and every initialiser in this class
     * receives this one.
     */
    protected Context context;
    protected CacheManager  cacheManager;
    protected ProfileManager profileManager;
    protected HttpRequestSender httpSession;
    protected FileCache fileCache = null;
    protected ConfigKeys settingsStore = null;
    protected EventBus eventDispatcher = null;
    protected ConnectionPool connectionPool;
    protected FileDownloader fileDownloader = null;
    protected NetStatusWatcher netStatusWatcher;
    protected FileCacheTracker fileCacheTracker;
    protected ChatManager chatManager;
    protected FaceManager faceManager = null;
    protected FileDatabase fileDatabase;
    protected ImageLoader pushDatabase = null;
    protected FileSyncer fileSyncer;
    protected VolleyImageLoader imageLoader;
    protected LocationProvider locationProvider = null;
    protected HttpDataManager userStore = null;
    protected MyPushService pushService;
    protected MyPushManager pushManager;
    
    /**
     * Initialise the singleton object
     * 
     * @param ctx The app context
     * @return Singleton instance
     */
    public static synchronized ServiceLocator getInstance(Context ctx)
    {
        if (instance == null)
        {
        	 // The pool service is started before the registry exists. That service calls
        	 // getInstance itself, and because this method is synchronized on the class, the call
        	 // waits and then receives this same instance instead of building a second one.
        	 ctx.startService(new Intent(ctx.getApplicationContext(),StartServicePoolService.class));
             instance = new ServiceLocator();
             instance.context = ctx.getApplicationContext();
            try
            {
                // If loading still fails after initServices has retried, the exception is dropped
                // and the instance is cached and returned anyway, so later calls never try the
                // load again.
                instance.initServices();
            }
            catch (Exception e)
            {}
        }
        return instance;
    }

    /**
     * Loads the configuration, retrying after a short pause when reading fails
     */
    protected synchronized void initServices()throws Exception{
    	  ConfigLoader loader = new ConfigLoader();
          try
          {
              loader.load(context);
          }
          catch (IOException e)
          {
        	  // An IOException triggers exactly one retry after a 2000 ms pause. Any other
        	  // exception, or a second failure, goes up to getInstance.
        	  Thread.sleep(2000);
        	  loader.load(context);
          }
    }
    
    
    public synchronized CacheManager getAccountManager()
    {
        if (cacheManager == null)
        {
            cacheManager = new ConcurrentCacheManager();
        }
        return cacheManager;
    }
    
    public synchronized ProfileManager getUserInfoProvider()
    {
        if (profileManager == null)
        {
        	profileManager = new XmlUserStore();
        	// The field is assigned before init runs, so if init throws, the exception reaches the
        	// caller and later calls return the same store without running init again.
        	profileManager.init(context);
        }
        return profileManager;
    }
    
    
    public synchronized HttpRequestSender getHttpSession()
    {
        if (httpSession == null)
        {
        	HttpConnection c = new HttpConnection();
            // A failed initialize is ignored, and the connection is still subscribed and started.
            try
            {
                c.initialize(context);
            }
            catch (Exception e)
            {}
            // Calling getEventDispatcher creates the bus if it does not exist yet. The connection
            // is then registered as a listener for this event name.
            getEventDispatcher().subscribe(c, "com.galtaza.http.ConnectionError");
            c.start();
            // The field is assigned only after subscribe and start. If either throws, httpSession
            // stays null and the next call builds a new connection.
            httpSession = c;
        }

        return httpSession;
    }
    
    public synchronized FileCache getFileStore()
    {
        if (fileCache == null)
        {
            fileCache = new FileCache();
            try
            {
            	// Unlike getHttpSession, the field is set before initialize, so a failed
            	// initialize keeps the same object and is never retried.
            	fileCache.initialize(context);
            }
            catch (Exception e)
            {}
        }
        return fileCache;
    }

    
    public synchronized ConfigKeys getCacheManager()
    {
        if (settingsStore == null)
        {
        	XmlConfig xmlConfig = new XmlConfig();
            try
            {
            	xmlConfig.load(context);
            }
            catch (Exception e)
            {}
            // The XML config is cached even when load threw, so load runs at most once for each
            // cached instance.
            settingsStore = xmlConfig;
        }
        return settingsStore;
    }

    
    public synchronized EventBus getEventDispatcher()
    {
        if (eventDispatcher == null)
        {
            eventDispatcher = new EventBus();
        }
        return eventDispatcher;
    }

    
    public synchronized FileDownloader getFileIndex()
    {
        if (fileDownloader == null)
        {
            fileDownloader = new FileDownloader();
            // initialize is not wrapped in a try, so its exception reaches the caller.
            // fileDownloader is already set by then and is returned on later calls without
            // initialize running again.
            fileDownloader.initialize(context);
        }

        return fileDownloader;
    }

    
    public synchronized HttpRequestSender getSettingsStore()
    {
        if (connectionPool == null)
        {
        	connectionPool = new ConnectionPool();
            try
            {
            	connectionPool.init(context);
            }
            catch (Exception e)
            { }
            // The pool is started even when init threw. It stays cached until releaseServices
            // stops it and drops it.
            connectionPool.start();
        }
        return connectionPool;
    }
    
    
    public synchronized NetStatusWatcher getNetStatusWatcher()
    {
        if (netStatusWatcher == null)
        {
            netStatusWatcher = new NetStatusWatcher();
            netStatusWatcher.init(context);
        }

        return netStatusWatcher;
    }
    
    
    public synchronized FileCacheTracker getFileManager()
    {
        if (fileCacheTracker == null)
        {
            fileCacheTracker = new FileCacheTracker();
            fileCacheTracker.context = context;
            // Builds the file cache before load runs; the assignment keeps the same object that
            // getFileStore cached.
            fileCache = getFileStore();
            fileCacheTracker.load();
        }
        return fileCacheTracker;
    }
    
    public synchronized ChatManager getChatManager()
    {
        if (chatManager == null)
        {
        	chatManager = new  ChatManager(context);
        }
        return chatManager;
    }
    
    
    public synchronized FaceManager getChatMessageLoader()
    {
        if (faceManager == null)
        {
        	faceManager = new FaceManager();
            try
            {
            	faceManager.loadFaces(context);
            }
            catch (Exception e)
            {}
        }
        return faceManager;
    }
    
    
    public synchronized FileDatabase getFileSyncer()
    {
        if (fileDatabase == null)
        {
        	fileDatabase = new FileDatabase();
            try
            {
            	fileDatabase.init(context);
            }
            catch (Exception e)
            {}
        }
        return fileDatabase;
    }
    
    
    public synchronized   ImageLoader getPushDatabase()
    {
        if (pushDatabase == null)
        {
            try
            {
            	// If getFileSyncer throws or getDatabase yields null, the field stays null and the
            	// next call asks the file database again.
            	pushDatabase = getFileSyncer().getDatabase();
            }
            catch (Exception e)
            {}
        }
        return pushDatabase;
    }
    
    public synchronized VolleyImageLoader getFileSyncState()
    {
        if (imageLoader == null)
        {
        	// The check is on imageLoader, not fileSyncer. After a failed init or a null loader,
        	// the next call replaces fileSyncer with a new one and tries again.
        	fileSyncer = new FileSyncer();
            try
            {
            	fileSyncer.init(context);
            	imageLoader = fileSyncer.getImageLoader();
            }
            catch (Exception e)
            {}
        }
        return imageLoader;
    }
    
    
    public synchronized LocationProvider getTaskRunner()
    {
        if (locationProvider == null)
        {
        	locationProvider = new LocationServiceImpl();
            try
            {
                locationProvider.init(context);
            }
            catch (Exception e)
            {}
        }
        return locationProvider;
    }
    
    
    public synchronized HttpDataManager getUserStore()
    {
        if (userStore == null)
        {
        	// clearCachedServices also drops this field, after which the next call builds and
        	// initialises a new store.
        	userStore = new HttpDataManager();
            try
            {
            	userStore.init(context);
            }
            catch (Exception e)
            {}
        }
        return userStore;
    }

    
    
    public synchronized MyPushService getPushService()
    {
        if (pushService == null)
        {
        	// The field is assigned before init so that the nested getPushManager call, which
        	// calls back into this method, finds it set and does not recurse. The lock is
        	// reentrant, so the same thread passes through.
        	pushService = new MyPushService();
            try
            {
            	pushService.init(context);
            	  // If init throws, this call is skipped, and the manager is created later by the
            	  // first getPushManager call.
            	  getPushManager();
            }
            catch (Exception e)
            {}
        }
        return pushService;
    }
    
    public synchronized MyPushManager getPushManager()
    {
        if (pushManager == null)
        {
        	// Assigned before start for the same reason as in getPushService. If no push service
        	// exists yet, getPushService calls back here and gets this manager before start has
        	// run; start then proceeds with the finished service.
        	pushManager = new MyPushManager();
        	pushManager.start(context, getPushService());
        }
        return pushManager;
    }
    
    
    /**
     * Drops the cached HTTP session and user store so they are recreated on next use.
     */
    public synchronized void clearCachedServices()
    {
        // Only the references are dropped and nothing is stopped, so callers that still hold the
        // old objects keep using them.
        if (httpSession != null)
        {
        	httpSession = null;
        }
        if (userStore != null)
        {
        	userStore = null;
        }
    }

    /**
     * Stops the HTTP session and the connection pool, then clears the cached services
     */
    public synchronized void releaseServices()
    {
        // The stopped pool is dropped, so getSettingsStore builds and starts a new one.
        if (httpSession != null)
        	httpSession.stop();
        if (connectionPool != null)
        {
        	connectionPool.stop();
        	connectionPool = null;
        }
        // The clearing has to come after the stop calls, because once httpSession is null it can
        // no longer be stopped.
        clearCachedServices();
    }
}
