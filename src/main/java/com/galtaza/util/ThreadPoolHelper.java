/*
 * Static thread pool shared through execute. With 5 core threads and a 10-slot queue, the first 5
 * tasks start threads and the next 10 wait in the queue. A 16th task arriving while all are busy
 * adds a sixth thread, and the pool grows up to 100. Once 100 threads run and the queue is full,
 * ThreadPoolExecutor's default policy throws RejectedExecutionException.
 */
package com.galtaza.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池，匿名内部类
 */
public class ThreadPoolHelper {
	private static int CORE_POOL_SIZE = 5;// 核心池的线程数，当新任务在方法 execute(java.lang.Runnable) 中提交时，将创建线程来执行该任务，即使其它基本线程正在使用
											// 将此值设置为微调池维护线程实例最小数目很有用，即使闲置线程也是如此
	private static int MAX_POOL_SIZE = 100;// 池中的最大线程数
	private static int KEEP_ALIVE_TIME = 10 * 1000;// 保持活跃时间，当线程中的任务调用后所保持的时间长度
	private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(10);// 阻塞操作队列（缓冲任务队列）
	private static ThreadFactory threadFactory = new ThreadFactory() { // ThreadFactory用于生成线程

		private final AtomicInteger threadCount = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "myThreadPool thread:" + threadCount.getAndIncrement());//创建一个线程
		}
	};
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue,
			threadFactory);

	private ThreadPoolHelper() { //安全控制
	}

	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}

}
