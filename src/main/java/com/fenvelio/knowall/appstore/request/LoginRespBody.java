/*
 * Empty login response body: no fields of the reply are read.
 */
package com.fenvelio.knowall.appstore.request;

public class LoginRespBody {
}
