/*
 * Holds one process-wide cached thread pool, created with the class, that execute() hands
 * Runnables to; it starts threads as needed and reuses idle ones.
 */
package com.torveto.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * 公共线程池
 *
 */
public class ThreadPoolFactory {

    private static ThreadPoolFactory ourInstance = new ThreadPoolFactory();

    
    public static ThreadPoolFactory getInstance() {
        return ourInstance;
    }
    private  ExecutorService threadPool;

    
    private ThreadPoolFactory() {
        threadPool = Executors.newCachedThreadPool();
    }

    public void execute(Runnable run){
    	threadPool.submit(run);
    }
    
    public void stopAll(){

    }

}
