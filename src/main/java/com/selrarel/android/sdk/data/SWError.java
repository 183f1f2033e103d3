/*
 * Defines an SDK error built on Volley's VolleyError that carries an integer code, a message and a
 * guruMeditation text. Some constructors only pass their arguments to VolleyError, which leaves
 * code at -1 and errorMessage at "". The others fill code and message, either from an Exception or
 * from a known code in the Errors table. getMessage is overridden to return errorMessage, so it
 * never reports the message given to the VolleyError constructors. toJSON turns the fields into a
 * status object for callers.
 */
package com.selrarel.android.sdk.data;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class SWError extends VolleyError {
  private static final long serialVersionUID = -7653121751483581749L;
  /**
   * -1 means no code was set; it stays for the VolleyError-delegating constructors and for unknown
   * values passed to SWError(int).
   */
  public int code = -1;
  public String errorMessage = "";
  /**
   * No constructor sets this. It is public for callers to fill, and toJSON writes it out.
   */
  public String guruMeditation = "";

  public SWError() {
    super();
  }

  /**
   * exceptionMessage reaches VolleyError only; getMessage returns errorMessage, which stays ""
   * here.
   */
  public SWError(String exceptionMessage, Throwable reason) {
    super(exceptionMessage, reason);
  }

  public SWError(Throwable cause) {
    super(cause);
  }

  public SWError(NetworkResponse response) {
    super(response);
  }

  /**
   * The code is the exception's hashCode, not a value from Errors, so it differs per exception
   * object. errorMessage is null when the exception carries no message.
   */
  public SWError(Exception e) {
    this.code = e.hashCode();
    this.errorMessage = e.getMessage();
  }

  /**
   * Maps a known code to its fixed message, and each case stores the same code it matched. For
   * example, SWError(10003) gives code 10003 with the storage-full message.
   */
  public SWError(int error) {
    switch (error) {
      case SWError.Errors.TOO_MANY_REQUEST_CODE:
        this.code = Errors.TOO_MANY_REQUEST_CODE;
        this.errorMessage = Errors.TOO_MANY_REQUEST_MSG;
        break;
      case SWError.Errors.INIT_SDK_CODE:
        this.code = Errors.INIT_SDK_CODE;
        this.errorMessage = Errors.INIT_SDK_MSG;
        break;
      case SWError.Errors.MISSING_ARGUMENTS_CODE:
        this.code = Errors.MISSING_ARGUMENTS_CODE;
        this.errorMessage = Errors.MISSING_ARGUMENTS_MSG;
        break;
      case SWError.Errors.BAD_ARGUMENT_TYPE_CODE:
        this.code = Errors.BAD_ARGUMENT_TYPE_CODE;
        this.errorMessage = Errors.BAD_ARGUMENT_TYPE_MSG;
        break;
      case SWError.Errors.STORAGE_IS_FULL_CODE:
        this.code = Errors.STORAGE_IS_FULL_CODE;
        this.errorMessage = Errors.STORAGE_IS_FULL_MSG;
        break;
      case SWError.Errors.STREAM_ERROR_CODE:
        this.code = Errors.STREAM_ERROR_CODE;
        this.errorMessage = Errors.STREAM_ERROR_MSG;
        break;
      case SWError.Errors.OFFLINE_DOWNLOAD_ERROR_CODE:
        this.code = Errors.OFFLINE_DOWNLOAD_ERROR_CODE;
        this.errorMessage = Errors.OFFLINE_DOWNLOAD_ERROR_MSG;
        break;
      case SWError.Errors.OFFLINE_CONTENT_NOT_AVAILABLE_CODE:
        this.code = Errors.OFFLINE_CONTENT_NOT_AVAILABLE_CODE;
        this.errorMessage = Errors.OFFLINE_CONTENT_NOT_AVAILABLE_MSG;
        break;
      case SWError.Errors.AUTHENTICATION_ERROR_CODE:
        this.code = Errors.AUTHENTICATION_ERROR_CODE;
        this.errorMessage = Errors.AUTHENTICATION_ERROR_MSG;
        break;
      case SWError.Errors.FORCE_OFFLINE_ERROR_CODE:
        this.code = Errors.FORCE_OFFLINE_ERROR_CODE;
        this.errorMessage = Errors.FORCE_OFFLINE_ERROR_MSG;
        break;
      case SWError.Errors.TOKEN_EXPIRED_ERROR_CODE:
        this.code = Errors.TOKEN_EXPIRED_ERROR_CODE;
        this.errorMessage = Errors.TOKEN_EXPIRED_ERROR_MSG;
        break;
      case SWError.Errors.SUBSCRIPTION_EXPIRED_ERROR_CODE:
        this.code = Errors.SUBSCRIPTION_EXPIRED_ERROR_CODE;
        this.errorMessage = Errors.SUBSCRIPTION_EXPIRED_ERROR_MSG;
        break;
      case SWError.Errors.NO_SIM_CARD_CODE:
        this.code = Errors.NO_SIM_CARD_CODE;
        this.errorMessage = Errors.NO_SIM_CARD_MSG;
        break;
      case SWError.Errors.MEDIA_PLAYER_CALLED_IN_BAD_STATE_CODE:
        this.code = Errors.MEDIA_PLAYER_CALLED_IN_BAD_STATE_CODE;
        this.errorMessage = Errors.MEDIA_PLAYER_CALLED_IN_BAD_STATE_MSG;
        break;
      case SWError.Errors.NETWORK_LOST_CODE:
        this.code = Errors.NETWORK_LOST_CODE;
        this.errorMessage = Errors.NETWORK_LOST_MSG;
        break;
      // An unlisted value, such as 500, is not stored: code stays -1 and errorMessage stays "".
      default:
        break;
    }
  }

  @Override public long getNetworkTimeMs() {
    return super.getNetworkTimeMs();
  }

  @Override public String toString() {
    return "[" + this.getClass()
      .getSimpleName() + " description => code:" + code + ", errorMessage:" + errorMessage + "]";
  }

  /**
   * Builds {"status":"error","error":{"errorMessage":…,"guruMeditation":…},"code":n}. If a
   * JSONException is thrown, it is swallowed and whatever keys were already added are returned.
   */
  public String toJSON() {
    JSONObject json = new JSONObject();
    final JSONObject jsonErr = new JSONObject();
    try {
      json.put("status", "error");
      jsonErr.put("errorMessage", errorMessage);
      jsonErr.put("guruMeditation", guruMeditation);
      json.put("error", jsonErr);
      json.put("code", code);
    } catch (JSONException e) {
    }
    return json.toString();
  }

  public int getCode() {

    return this.code;
  }

  /**
   * Returns errorMessage rather than the message held by VolleyError, so errors built through the
   * delegating constructors report "".
   */
  @Override public String getMessage() {
    return this.errorMessage;
  }

  /**
   * The codes 10000 to 10013 are SDK-specific. 429 matches the HTTP status Too Many Requests. Each
   * code is paired with the _MSG constant that SWError(int) assigns for it.
   */
  public interface Errors {
    int INIT_SDK_CODE = 10000;
    String INIT_SDK_MSG = "The SDK must be initialized";
    int MISSING_ARGUMENTS_CODE = 10001;
    String MISSING_ARGUMENTS_MSG = "At least one parameter is null or empty";
    int BAD_ARGUMENT_TYPE_CODE = 10002;
    String BAD_ARGUMENT_TYPE_MSG = "At least one parameter has wrong type";
    int STORAGE_IS_FULL_CODE = 10003;
    String STORAGE_IS_FULL_MSG = "Not enough disk space to download this content";
    int STREAM_ERROR_CODE = 10004;
    String STREAM_ERROR_MSG = "A stream error has occurred";
    int OFFLINE_DOWNLOAD_ERROR_CODE = 10005;
    String OFFLINE_DOWNLOAD_ERROR_MSG = "An offline error has occurred";
    int OFFLINE_CONTENT_NOT_AVAILABLE_CODE = 10006;
    String OFFLINE_CONTENT_NOT_AVAILABLE_MSG = "This offline content is not available";
    int AUTHENTICATION_ERROR_CODE = 10007;
    String AUTHENTICATION_ERROR_MSG = "You can't call this method. Check ACL";
    int FORCE_OFFLINE_ERROR_CODE = 10008;
    String FORCE_OFFLINE_ERROR_MSG = "Current user is in force offline mode. Call web services is not available";
    int TOKEN_EXPIRED_ERROR_CODE = 10009;
    String TOKEN_EXPIRED_ERROR_MSG = "Token expired";
    int SUBSCRIPTION_EXPIRED_ERROR_CODE = 10010;
    String SUBSCRIPTION_EXPIRED_ERROR_MSG = "Subscription expired";
    int NO_SIM_CARD_CODE = 10011;
    String NO_SIM_CARD_MSG = "No sim card";
    int MEDIA_PLAYER_CALLED_IN_BAD_STATE_CODE = 10012;
    String MEDIA_PLAYER_CALLED_IN_BAD_STATE_MSG =
      "Media player has been called in bad state (for ex you called pause and there is no need";
    String NETWORK_LOST_MSG = "A network issue as occured.";
    int NETWORK_LOST_CODE = 10013;
    int TOO_MANY_REQUEST_CODE = 429;
    String TOO_MANY_REQUEST_MSG = "Too many requests";
  }
}
