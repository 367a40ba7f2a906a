/*
 * Holds one process-wide SharedPreferences handle for a fixed sign-in preferences file.
 * getInstance creates it lazily under a static lock, so concurrent first calls produce a single
 * instance.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Utility class for managing sign-in specific preferences.
 */
public final class SignInPrefs
{
  public static final ReentrantLock instanceLock = new ReentrantLock();
  public static SignInPrefs instance;

  /**
   * A per-instance lock, separate from the static lock that guards creation.
   */
  public final ReentrantLock lock = new ReentrantLock();
  public final SharedPreferences prefs;

  public SignInPrefs(Context context) {
    prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
  }

  @NonNull
  public static SignInPrefs getInstance(@NonNull Context context)
  {
    Preconditions.checkNotNull(context);
    instanceLock.lock();
    try {
      if (instance == null) {
        // The application context is stored rather than the caller's context, so the singleton
        // does not hold a short-lived activity.
        instance = new SignInPrefs(context.getApplicationContext());
      }
      return instance;
    } finally {
      instanceLock.unlock();
    }
  }
}
