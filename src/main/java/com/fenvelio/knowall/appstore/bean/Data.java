/*
 * Pairs a Head with a body stored as Object. One field can therefore hold an outgoing request body
 * of any class or a parsed reply of type T.
 */
package com.fenvelio.knowall.appstore.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The envelope of every request and reply: {"head":…,"body":…}. A request carries its request body
 * in a Data typed by the reply it expects, so setBody takes any body and the parser fills the reply
 * body through setRespBody.
 */
public class Data<T> {
	private Head head;
	private Object body;

	public Head getHead() {
		return head;
	}

	public void setHead(Head head) {
		this.head = head;
	}

	/**
	 * The cast is unchecked. If setBody stored some other class, the ClassCastException surfaces
	 * where the caller uses the result, not here.
	 */
	@SuppressWarnings("unchecked")
	public T getBody() {
		return (T) body;
	}

	/**
	 * Hidden from fastjson when parsing, so the parser fills the body field through setRespBody
	 * and its type T.
	 */
	@JSONField(deserialize = false)
	public void setBody(Object body) {
		this.body = body;
	}

	@JSONField(name = "body")
	public void setRespBody(T body) {
		this.body = body;
	}

	@Override
	public String toString() {
		// Prints only st and i of the head; msg, tm and sign are left out.
		return "Data{head=" + (head == null ? null : "st=" + head.getSt() + ",i=" + head.getI()) + ", body=" + body + "}";
	}
}
