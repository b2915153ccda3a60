package nil.lang.Thread;

import nil.android.app.App;
import nil.util.Debug;

/**
 * Nastaví handler, který zaloguje chybu a předá ji do standardního handleru
 * Default handler se pak postará o ukončení aplikace
 */
public class ExceptionLogger implements Thread.UncaughtExceptionHandler {
   public final App app;
   public final Thread.UncaughtExceptionHandler previous;

   public ExceptionLogger(App app) {
      this.app = app;
      // Captures whatever handler was installed before bind, so uncaught errors still reach it
      // after logging.
      this.previous = Thread.getDefaultUncaughtExceptionHandler();
   }

   /**
    * Nastaví default handler tohoto handleru
    */
   public static void bind(App app) {
      Thread.setDefaultUncaughtExceptionHandler(new ExceptionLogger(app));
   }

   @Override
   public void uncaughtException(Thread t, Throwable e) {
      // Logging completes synchronously here before control passes to the previous handler.
      new Debug(app).log(e);
      // Musíme zavolat defaultní handler, který aplikaci pak zavře
      previous.uncaughtException(t, e);
   }
}
