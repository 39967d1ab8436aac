package com.talnora;

/**
 * An app store as FOCAL sees it; Config.CreateStoreBridge decides which one a build has.
 */
public interface StoreBridge
{
	void StartStore();

	/**
	 * Returns 0 when the request was sent.
	 */
	int StartPurchaseRequest(String productId);

	/**
	 * This asks the store to restore earlier purchases when the game starts.
	 */
	void StartupRestoreTransactions();

	String GetStoreName();
}
