package com.fenvelio.knowall.appstore.bean;

/** A reply body that carries nothing the client reads. */
public class Body {
}
