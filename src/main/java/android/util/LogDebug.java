/*
 * Debug logging and elapsed-time tracing on top of Log, prefixing each message with the calling
 * class, method and line. A message is printed only when the switch is on and its tag starts with
 * either the settable prefix or one read once from a system property. Per-tag timers keep two
 * start times, the tag's own and a "_FLAG" one: startTimer sets both, resetTimer moves the first
 * and sometimes the second, and endTimer reports and clears both.
 */
package android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LogDebug {
    /**
     * Checked first in isLoggable; while false, every public logging and timer method returns
     * before touching the map.
     */
    static private AtomicBoolean ENABLE_LOG = new AtomicBoolean(false);
    private static final String PROP_SYSTEM_LOG_FILTER_KEY = "com.syteza.gallery.log.filter";
    private static LogDebug mInstance;

    private static final int PRINT_STACK_LEVEL = 1;
    /**
     * Shared by all callers; setFilter replaces it, and null turns this prefix match off.
     */
    private static String mFilter = "GallerySpeed";
    private String mSystemFilter = null;
    /**
     * Maps tags and tag + "_FLAG" to start times in milliseconds, read and written only under
     * mLock.
     */
    HashMap mTimerMap = new HashMap();

    private LogDebug() {
        mSystemFilter = getSystemTag();
        mLock = new ReentrantReadWriteLock();
        Log.i("GalleryLog","mFilter:"+mFilter+", mSystemFilter:"+mSystemFilter);
    }

    public static synchronized LogDebug Inst(){
        if (mInstance == null){
            mInstance = new LogDebug();
        }
        return mInstance;
    }

    private String getCallerName(StackTraceElement[] stacks, int i) {
        // Any index outside the array yields an empty string, so asking for more frames than exist
        // just shortens the chain.
        if (i >= 0 && i + 1 <= stacks.length && stacks[i] != null) {
            StackTraceElement e = stacks[i];
            String str = e.getClassName();
            int start = str.lastIndexOf('.');
            str = str.substring(start > 0 ? start + 1: 0);
            return str + "." + e.getMethodName()+"("+e.getLineNumber()+")";
        }
        return "";
    }

    /**
     * Builds a call chain from the current stack.
     *
     * @param level number of frames to print; values below 1 print one frame.
     * @param offset number of additional frames to skip.
     */
    private String getCallerName(int level, int offset) {
        // Index 0 is this method and index 1 its caller in this class, so index 2 is the first
        // outside frame.
        StackTraceElement[] stacks = new Throwable().getStackTrace();
        String ret = "";
        int stack_index = (level < 1)? PRINT_STACK_LEVEL : level;
        // Walks from the deepest requested frame down to index offset + 2, outermost caller first;
        // e.g. level 2, offset 0 reads frames 3 then 2 joined by "->", while level 0, offset 1
        // reads only frame 3.
        for (int i = stack_index + 1 + offset; i > offset + 1; i--) {
            ret += getCallerName(stacks, i);
            if (i > offset + 2)
                ret += "->";
        }
        return ret;
    }

    public static void setFilter(String filter){
        mFilter = filter;
        Log.i("GalleryLog","reset mFilter:"+mFilter);
    }
    public void d(String tag,String msg){
        if (!isLoggable(tag))
            return;
        Log.d(tag, getCallerName(0, 0) + ":" + msg);
    }

    public void d(String tag, String msg, int level) {
        if (!isLoggable(tag))
            return;
        Log.d(tag, getCallerName(level, 0) + ":" + msg);
    }

    private ReadWriteLock mLock;

    private long getTimer(String key) {
        try {
            mLock.readLock().lock();
            // A tag never started yields 0, which callers treat as no start time.
            return (mTimerMap.containsKey(key) ? (Long) mTimerMap.get(key) : 0);
        } finally {
            mLock.readLock().unlock();
        }
    }

    private void setTimer(String key, long val) {
        try {
            mLock.writeLock().lock();
            mTimerMap.put(key, val);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    private void emptyTimer(String key) {
        try {
            mLock.writeLock().lock();
            if (mTimerMap.containsKey(key))
                mTimerMap.remove(key);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void startTimer(String tag,String msg){
        if (!isLoggable(tag))
            return;

        long t = System.currentTimeMillis();
        setTimer(tag, t);
        setTimer(tag + "_FLAG", t);
        Log.d(tag, getCallerName(0, 0) + ":start <<" + msg + ">>");
    }
    public void resetTimer(String tag,String msg){
        resetTimer(tag, msg, 0);
    }

    public void resetTimer(String tag,String msg,long timeout_misec){
        if (!isLoggable(tag))
            return;
        long tt = System.currentTimeMillis();
        long t0 = getTimer(tag);
        setTimer(tag, tt);
        // A nonzero timeout resumes, moving both times, when it is negative, no start exists, or
        // elapsed time is within it; e.g. timeout 500 resumes after 200 ms but after 800 ms logs
        // reset with cost=800. Offset 1 skips the two-argument overload's frame when the timeout
        // is 0.
        if (timeout_misec != 0 && (timeout_misec <= 0 || timeout_misec >= tt - t0 || t0 <= 0)) {
            setTimer(tag + "_FLAG", tt);
            Log.d(tag, getCallerName(0,(timeout_misec!=0?0 : 1)) + ":resume <<" + msg + ">>");
        } else
            Log.d(tag, getCallerName(0, (timeout_misec!=0?0 : 1)) + ":reset <<" + msg + ">> cost=" + (tt - t0));

    }

    public void endTimer(String tag,String msg){
        endTimer(tag,msg,0);
    }

    public void endTimer(String tag,String msg,long timeout_misec){
        if (!isLoggable(tag))
            return;

        long t0 = getTimer(tag);
        long t1 = System.currentTimeMillis();
        long t = (t0 < 1 ? t1 : t0);
        long cost = t1 - t;
        emptyTimer(tag);
        // Timeout 0 always logs the cost, a positive timeout only when exceeded, a negative one
        // never; without a start time the cost is 0.
        if (timeout_misec == 0 || (0<timeout_misec && timeout_misec < cost))
            Log.d(tag, getCallerName(0, (timeout_misec == 0 ? 1 : 0)) + ":end <<" + msg + ">> cost=" + cost);
        String flagTag = tag + "_FLAG";
        t0 = getTimer(flagTag); t = t1 - (t0<1 ? t1 : t0);
        emptyTimer(flagTag);
        // With timeout 0, duration is logged only when a plain reset moved the tag's time but not
        // the flag's; e.g. start at 0, reset at 100, end at 150 gives cost=50 and duration=150.
        if ((timeout_misec == 0 && t != cost) || ( 0<timeout_misec && timeout_misec < cost))
            Log.d(tag, getCallerName(0, (timeout_misec == 0 ? 1 : 0)) + ":end <<" + msg + ">> duration=" + t);
    }
    private String getSystemTag(){
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            // Takes the first line of getprop's output; an empty line or an IOException gives
            // null.
            process = Runtime.getRuntime().exec("getprop "+ PROP_SYSTEM_LOG_FILTER_KEY);
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            String line = "";
            bufferedReader = new BufferedReader(ir);
            line = bufferedReader.readLine();
            return ((line == null || line.length() < 1) ? null : line);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null)
                process.destroy();
        }
        return null;
    }
    private boolean isLoggable(String tag){
        if (tag == null )
            return false;
        if(!ENABLE_LOG.get())
            return false;

        if (mFilter != null && tag.startsWith(mFilter))
            return true;
        if (mSystemFilter!=null && tag.startsWith(mSystemFilter))
            return true;
        return false;
    }

}
