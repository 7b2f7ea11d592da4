/*
 * Names four stages of an authentication attempt; no transitions are defined here.
 */
package play.games.internal;

enum AuthState {
  UNINITIALIZED,
  AUTHENTICATING,
  AUTHENTICATED,
  AUTHENTICATION_FAILED;
}
