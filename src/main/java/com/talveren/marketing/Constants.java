package com.talveren.marketing;

/**
 * Names shared by the marketing SDK.
 */
public class Constants {

  public static class Marketing {
    /**
     * The server answer's key for the client-side SDK ids. It is looked up in the copy of the
     * answer whose keys are lower-cased.
     */
    public static final String CLIENT_SDK_KEYS = "client_sdk_keys";
  }
}
