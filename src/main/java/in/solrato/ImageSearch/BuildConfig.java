package in.solrato.ImageSearch;

/** Application Option */
public final class BuildConfig {
  /** Debug? */
  public final static boolean DEBUG = true;
  
}
