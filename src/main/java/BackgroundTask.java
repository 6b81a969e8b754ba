/**
 * Runnable that reports through the shared static state: run sets it to 4, then to check's result,
 * which is always 1.
 */
public final class BackgroundTask implements Runnable
{
    public static String source;
    public static String key;
    public static byte state = 0;
    
    private static byte check(final String source, final String key) {
        return 1;
    }
    
    @Override
    public final void run() {
        BackgroundTask.state = 4;
        BackgroundTask.state = check(BackgroundTask.source, BackgroundTask.key);
    }
}
