package com.caltanix.sdk.advertising;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * Every callback has an empty default, so an implementer overrides only what it needs. Most events
 * have a duty-and-unit-id form and a CGAdInfo form. These are separate methods, so overriding one
 * form does not receive calls made to the other.
 */
public interface CGAdDelegate extends Proguard {


  /**
   * @param type // 渠道初始化完成回调
   */
  default void onAdInited(CGAdvertising.CGAdvertisingType type) {
  }

  /**
   * Reports only the error, not which platform type failed to initialize.
   */
  default void onAdInitedFail(CGError error) {
  }

  /**
   * @param duty     //广告加载完成回调
   * @param adUnitId
   */
  default void onAdLoaded(CGAdvertising.CGAdvertisingDuty duty, String adUnitId) {
  }

  default void onAdLoaded(CGAdInfo cgAdInfo) {
  }

  /**
   * @param duty     //广告加载失败回调
   * @param adUnitId
   * @param error    广告错误
   */
  default void onAdFailedToLoad(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, CGError error) {
  }

  default void onAdFailedToLoad(CGAdInfo cgAdInfo, CGError error) {
  }

  /**
   * @param duty     //广告显示失败
   * @param adUnitId
   * @param error
   */
  default void onAdFailedToShow(CGAdvertising.CGAdvertisingDuty duty, String adUnitId, CGError error) {
  }

  default void onAdFailedToShow(CGAdInfo cgAdInfo, CGError error) {
  }

  /**
   * Opened has only the duty-and-unit-id form; there is no CGAdInfo overload.
   */
  default void onAdOpened(CGAdvertising.CGAdvertisingDuty duty, String adUnitId) {
  }

  /**
   * @param duty     //广告关闭
   * @param adUnitId
   */
  default void onAdClosed(CGAdvertising.CGAdvertisingDuty duty, String adUnitId) {
  }

  default void onAdClosed(CGAdInfo cgAdInfo) {
  }

  /**
   * @param duty     //广告点击
   * @param adUnitId
   */
  default void onAdClicked(CGAdvertising.CGAdvertisingDuty duty, String adUnitId) {
  }

  default void onAdClicked(CGAdInfo cgAdInfo) {
  }

  /**
   * @param type 奖励类型
   * @param amount 奖励数量
   */
  default void onRewarded(String type, double amount, String rewardInfo) {
  }

  /**
   * Reward type and amount come through getRewardName and getAmount of the CGAdInfo.
   */
  default void onRewarded(CGAdInfo cgAdInfo) {
  }


  default void onAdShown(CGAdInfo cgAdInfo) {

  }

  default void onAdvertisingInited(CGAdInfo cgAdInfo) {

  }

  /**
   * @param error 初始化失败
   */
  default void onAdvertisingInitFail(CGAdInfo cgAdInfo, CGError error) {

  }

}
