/*
 * Keeps a growable list of TransactionData that starts empty on construction; addTransaction
 * appends, and readers get the count, an item by index, or the live list itself.
 */
package com.valdanix.kungfupig.ui.data;

import java.util.ArrayList;

public class TransactionListData
{
	protected ArrayList<TransactionData> mTransactionList;

	public TransactionListData()
	{
		init();
	}

	protected void init()
	{
		mTransactionList = new ArrayList<TransactionData>();
	}

	public void addTransaction(TransactionData transaction)
	{
		// Recreates the list if a subclass init left it null.
		if (mTransactionList == null)
		{
			mTransactionList = new ArrayList<TransactionData>();
		}
		mTransactionList.add(transaction);
	}

	public ArrayList<TransactionData>  getTransactionDataList()
	{
		return mTransactionList;
	}

	public int getCount()
	{
		return (mTransactionList != null) ? mTransactionList.size() : 0;
	}

	public TransactionData getTransactionData(int index)
	{
		// An out-of-range index throws IndexOutOfBoundsException from ArrayList.get.
		return (mTransactionList != null) ? mTransactionList.get(index) : null;
	}
}
