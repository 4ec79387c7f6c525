package com.talveren.marketing.exception;

/**
 * A failure of the marketing SDK, wrapping its cause.
 */
public class GreeMarketingApiException extends Exception {

  private static final long serialVersionUID = 1L;

  public GreeMarketingApiException(Throwable cause) {
    super(cause);
  }
}
