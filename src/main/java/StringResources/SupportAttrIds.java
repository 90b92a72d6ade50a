/*
 * Holds int attribute identifiers, mostly for font-provider and font settings, as constants with
 * no behavior.
 */
package StringResources;

/**
 * Attribute resource ids.
 */
public final class SupportAttrIds {
  /**
   * Like every field here, this is a compile-time constant inlined into callers; the values are
   * distinct and rise with the alphabetical order of the names.
   */
  public static final int alpha = 2130837544;
  public static final int font = 2130837660;
  public static final int fontProviderAuthority = 2130837663;
  public static final int fontProviderCerts = 2130837664;
  public static final int fontProviderFetchStrategy = 2130837665;
  public static final int fontProviderFetchTimeout = 2130837666;
  public static final int fontProviderPackage = 2130837667;
  public static final int fontProviderQuery = 2130837668;
  public static final int fontStyle = 2130837669;
  public static final int fontVariationSettings = 2130837670;
  public static final int fontWeight = 2130837671;
  public static final int ttcIndex = 2130837859;
}
