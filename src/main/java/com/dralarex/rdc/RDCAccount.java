/*
 * Serializable bean for one deposit account, so it can be passed in an Intent or kept in shared
 * state. All four fields are strings, the balance included, and each stays null until its setter
 * is called.
 */
package com.dralarex.rdc;

import java.io.Serializable;

/**
 * One of the member's accounts that a check may be deposited to.
 */
public class RDCAccount implements Serializable {
	private static final long serialVersionUID = 1L;
	private String accountName;
	private String accountNumber;
	private String accountType;
	private String balance;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}
}
