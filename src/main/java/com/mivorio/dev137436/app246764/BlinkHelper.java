/*
 * Repeats a task on the creating thread's looper every 500 ms. The wrapper runs the task, then
 * posts itself again only while running is true, so the owner must set running before the first
 * post.
 */
package com.mivorio.dev137436.app246764;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The owner starts it by posting runnable to
 * handler and stops it by removing runnable again.
 */
final class BlinkHelper
{
    boolean running;
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable runnable;

    BlinkHelper(final Runnable task)
    {
        runnable = new Runnable() {
            @Override
            public void run()
            {
                task.run();
                if (running)
                {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
