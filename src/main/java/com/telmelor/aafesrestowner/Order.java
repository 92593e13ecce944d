package com.telmelor.aafesrestowner;

/**
 * An order waiting in the print queue.
 */
public class Order {
	private String orderNumber;
	private String source;

	public Order(String orderNumber, String source) {
		this.orderNumber = orderNumber;
		this.source = source;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public String getSource() {
		return source;
	}
}
