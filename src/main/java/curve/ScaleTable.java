/*
 * Index-based lookup of a float value and a float threshold.
 */
package curve;

public interface ScaleTable {
  float valueAt(int idx);
  float thresholdAt(int idx);
}
