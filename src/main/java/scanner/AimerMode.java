/*
 * Three aimer settings; ScannerManager.setAimMode maps each to a decoder value.
 */
package scanner;

public enum AimerMode
{
    OFF,
    CENTERING,
    WINDOWING;
}
