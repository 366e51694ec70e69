/*
 * Holds one process-wide thread pool executor, created with the class, that execute() submits
 * Runnables to.
 */
package com.torveto.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * 公共线程池
 *
 */
public class ThreadPoolFactory_pic {

    private static ThreadPoolFactory_pic ourInstance = new ThreadPoolFactory_pic();

    
    public static ThreadPoolFactory_pic getInstance() {
        return ourInstance;
    }
    ThreadPoolExecutor threadPool;

    
    private ThreadPoolFactory_pic() {
    	// Because the LinkedBlockingQueue has no bound, extra tasks wait in it instead of adding
    	// threads, so tasks run one at a time on the single core thread.
    	threadPool = new ThreadPoolExecutor(1, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue());
    }

    public void execute(Runnable run){
    	threadPool.submit(run);
    }
    
    public void stopAll(){

    }

}
