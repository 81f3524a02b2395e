package com.sylatix.terminalsdk.internal;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.listeners.ResourceProvider;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold Exception File container (List of PAN PSN pairs)
 * <p>
 * Note that regardless of how many items was in original JSON Exception list
 * definition, the result is serialised into one list of PANPSN pairs
 * 
 */
public final class ExceptionFileModule extends ResourceModule {

  /**
   * Gson maps the EXCEPTION_FILE JSON key into this field; if it is absent, the array is null.
   */
  final class ExceptionFileConfig
  {
    private PanData[] EXCEPTION_FILE;
  }

  /**
   * Instance to preserve singleton behaviour
   */
  static ExceptionFileModule instance;

  /**
   * List of PAN-PSN pairs as byte arrays, where the PAN (padded to an even
   * number of digits) is followed by the PSN
   */
  private List<ByteArrayWrapper> exceptionEntries = new ArrayList<ByteArrayWrapper>();

  /**
   * Private constructor
   *
   */
  private ExceptionFileModule(ResourceProvider rp) throws LibraryCheckedException {
    super(rp);
    ExceptionFileConfig config;
    try {
      final Gson gson = new Gson();
      final String configString = readResource(ConfigKeys.EXCEPTION_FILE);
      config = gson.fromJson(configString, ExceptionFileConfig.class);
    } catch (final JsonIOException e) {
      log(e.getMessage());
      throw new LibraryCheckedException(ExceptionCode.X0132);
    } catch (final JsonSyntaxException e) {
      log(e.getMessage());
      throw new LibraryCheckedException(ExceptionCode.X0133);
    }
    // Entries load before the release; an empty resource or one without the key is refused.
    if (config == null || config.EXCEPTION_FILE == null) {
      throw new LibraryCheckedException(ExceptionCode.X6F52);
    }
    loadEntries(config.EXCEPTION_FILE);
    releaseResource(ConfigKeys.EXCEPTION_FILE);
  }

  private final void loadEntries(PanData[] panPsnList) {
    StringBuffer sb = new StringBuffer();
    for (PanData panData : panPsnList) {
      // Each entry is the padded PAN followed by a PSN of at most two digits, e.g.
      // "5413330089020011" and "01" give "541333008902001101".
      sb.append(panData.getPaddedPan());
      sb.append(panData.getPsnTwoDigits());
      exceptionEntries.add(new ByteArrayWrapper(sb.toString()));

      // The buffer is reused, so it must be cleared before the next entry.
      sb.delete(0, sb.length());
    }
  }

  /**
   * Only the first call builds the instance; it is unsynchronised and ignores later providers.
   */
  public static final void setup(ResourceProvider rp) throws LibraryCheckedException {
    if (instance == null) {
      instance = new ExceptionFileModule(rp);
    }
  }

  /**
   * Unlike the revocation module, this throws a checked exception when setup has not run.
   */
  public static final ExceptionFileModule getInstance() throws LibraryCheckedException {
    if (instance == null) {
      log("Exception File Module is not initialised");
      throw new LibraryCheckedException(ExceptionCode.XCA00);
    }
    return instance;
  }

  /**
   * Check if PAN PSN values are listed in the exception file
   * @param pan as byte array (PAN)
   * @param psn as byte array (PSN), may be null
   * @return true if combination of pan and psn is listed
   */
  public final boolean isException(byte[] pan, byte[] psn) {
    // The lookup key must match the stored layout byte for byte, with the PAN already F-padded. A
    // null psn checks the PAN alone, which only matches entries whose PSN was empty.
    ByteArrayWrapper entry = new ByteArrayWrapper(pan);
    if (psn != null) {
      entry.append(psn);
    }
    // This is a linear search, using ByteArrayWrapper equality.
    return exceptionEntries.contains(entry);
  }

  /** Passes the message to a static method resolved by reflection. */
  private static void log(String message) {
    try {
      ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("d", String.class).invoke(null, new Object[] { message });
    } catch (Throwable t) {
      Throwable cause = t.getCause();
      throw rethrow(cause != null ? cause : t);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
