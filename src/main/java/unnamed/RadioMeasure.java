package unnamed;

/**
 * RadioMeasure class is used to to store a group of radio measurements about
 * certain spot.
 */
public final class RadioMeasure {
  String[] cellNames;

  /** Latitude. */
  double latitude = Double.NaN;

  /** Longitude. */
  double longitude = Double.NaN;

  /** Confidence of the position in percent, index into the confidence table, valid in range 0-99. */
  int confidence = -1;

  /**
   * Uncertainty of the position (semi-major axis) in a logarithmic counting system.
   */
  int uncertainty = -1;

  /** Altitude direction: 0 height, 1 depth. */
  int altitudeDirection = -1;

  /** Altitude in metres. */
  int altitude = -1;

  /** Altitude uncertainty in a logarithmic counting system. */
  int altitudeUncertainty = -1;

  /** Lookup table of radius scale factors indexed by confidence. */
  private static float[] CONFIDENCE_TABLE = {
          0.0f, 0.14177684f, 0.20101099f, 0.24681656f, 0.28573412f, 0.3202914f,
          0.35178232f, 0.38097426f, 0.40836653f, 0.4343056f, 0.4590436f,
          0.4827708f, 0.50563496f, 0.52775383f, 0.5492229f, 0.57012093f,
          0.590514f, 0.61045814f, 0.6300015f, 0.6491857f, 0.66804725f,
          0.68661827f, 0.70492744f, 0.72300035f, 0.7408601f, 0.75852764f,
          0.776022f, 0.7933609f, 0.8105604f, 0.8276356f,
          0.84460044f, 0.86146814f, 0.8782511f, 0.89496094f,
          0.91160893f, 0.9282057f, 0.94476146f, 0.96128607f,
          0.97778916f, 0.99428f, 1.0107677f, 1.0272611f, 1.0437694f, 1.0603008f,
          1.0768645f, 1.0934688f, 1.1101227f, 1.1268348f, 1.1436139f, 1.1604693f,
          1.17741f, 1.1944454f, 1.211585f, 1.2288389f, 1.2462173f, 1.2637308f,
          1.2813903f, 1.2992074f, 1.3171945f, 1.3353637f, 1.3537288f, 1.3723036f,
          1.3911031f, 1.4101435f, 1.4294413f, 1.4490149f, 1.4688838f, 1.4890686f,
          1.5095922f, 1.530479f, 1.5517557f, 1.5734512f, 1.5955975f, 1.6182295f,
          1.6413858f, 1.6651093f, 1.6894474f, 1.7144538f, 1.7401884f, 1.7667189f,
          1.7941226f, 1.822488f, 1.851917f, 1.8825285f, 1.9144615f, 1.9478809f,
          1.9829841f, 2.0200102f, 2.059254f, 2.101083f, 2.145966f, 2.1945138f,
          2.2475448f, 2.3061917f, 2.3720922f, 2.4477468f, 2.5372725f, 2.648229f,
          2.7971497f, 3.0348542f
  };

  RadioMeasure() {
  }

  /**
   * Does this location have a valid lat./long. pair.
   * 
   * @return True if there is both latitude and longitude in this measurement.
   */
  public final boolean hasPosition() {
    // NaN marks a coordinate that was never set.
    return !Double.isNaN(this.latitude) && !Double.isNaN(this.longitude);
  }

  /**
   * Latitude.
   */
  public final double getLatitude() {
    return this.latitude;
  }

  /**
   * Longitude.
   */
  public final double getLongitude() {
    return this.longitude;
  }

  /**
   * Get horizontal accuracy in metres.
   */
  public final float getAccuracy() {
    // -1 marks an unset uncertainty and gives NaN.
    if (this.uncertainty == -1) {
      return Float.NaN;
    }
    // Both values come from the same uncertainty, so without a usable confidence the result equals
    // main.
    float neighbor = decodeUncertainty(this.uncertainty);
    final float main = decodeUncertainty(this.uncertainty);

    // Confidence 0 is excluded because its table entry is 0. For 1-99 this is main / table *
    // 0.994279 * 0.7574. With main 10 and confidence 50 (1.17741) it gives about 6.40.
    if (this.confidence > 0 && this.confidence <= 99) {
      return 0.7574f * (main / CONFIDENCE_TABLE[this.confidence] * 0.994279f
              + main / CONFIDENCE_TABLE[this.confidence] * 0.994279f) / 2.0f;
    }
    return (main + neighbor) / 2.0f;
  }

  /**
   * Converts an uncertainty in logarithmic scale into a
   * linear value.
   * 
   * @param uncertainty
   *          Uncertainty in logarithmic scale.
   */
  private static final float decodeUncertainty(final int uncertainty) {
    // A logarithmic scale with base of 1.1 is used to code uncertainties
    final double base = 1.1f;
    // power = base^uncertainty
    double power = 1.0;
    // Computes 10 * (1.1^k - 1): k 0 gives 0, k 1 about 1, k 10 about 15.9. Negative k skips the
    // loop and gives 0.
    for (int i = uncertainty; i-- > 0;) {
      power *= base;
    }
    return (float) (10.0 * (power - 1));
  }

  /**
   * 
   * @return altitude direction, altitude, altitude uncertainty in this order. Null if no altitude.
   */
  public final int[] getAltitudeInfo() {
    // -1 marks no altitude, whatever the other altitude fields hold.
    if (this.altitude == -1) {
      return null;
    }
    return new int[] { this.altitudeDirection, this.altitude, this.altitudeUncertainty };
  }

  /**
   * Checks whether list of cell names are same as member cell names -method
   * uses for check best cell name array.
   * 
   * @param cellNames
   *          Other array.
   * @return True if same cell names.
   */
  public final boolean sameNames(String[] cellNames) {
    // Both null is ok
    boolean ok = true;
    if (this.cellNames == null && cellNames == null) {
      return true;
    }
    // Exactly one null array gives false. Otherwise lengths must match, and names are compared
    // pairwise in order with MiscUtil.objectsEqual.
    if ((this.cellNames == null && cellNames != null)
        || (this.cellNames != null && cellNames == null)
        || this.cellNames.length != cellNames.length) {
      return false;
    }
    // Check for name-wise equality
    for (int i = 0; i < cellNames.length; ++i) {
      ok = MiscUtil
              .objectsEqual(this.cellNames[i], cellNames[i]);
      if (!ok) {
        return false;
      }
    }
    return true;
  }

}
