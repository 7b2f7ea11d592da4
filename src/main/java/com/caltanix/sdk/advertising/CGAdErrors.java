/*
 * Holds a factory for an advertising CGError with a fixed code and message.
 */
package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;

public class CGAdErrors {

  // 广告id为空时的错误
  public static CGError createEmptyAdIdError() {
    return CGError.createUnKnowError(3390, "广告id不能为空");
  }
}
