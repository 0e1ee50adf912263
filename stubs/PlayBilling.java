/*
 * Stand-in for Google Play billing, which this machine lacks. It answers unpaid: nothing is
 * bought until a test calls SetPaid(true). Paid, a purchase of a SKU with a payload gives a new
 * purchase token and stays owned until it is consumed.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayBilling {

	private static boolean _paid = false;
	private static final List<Purchase> _owned = new ArrayList<Purchase>();
	private boolean _connected = false;

	/**
	 * Only a test calls this.
	 */
	public static void SetPaid(boolean paid) {
		_paid = paid;
	}

	public void StartConnection() {
		_connected = true;
	}

	public void EndConnection() {
		_connected = false;
	}

	/**
	 * The purchase, or null when unpaid or not connected.
	 */
	public Purchase Buy(String sku, String payload) {
		if (!_connected || !_paid) {
			return null;
		}
		Purchase purchase = new Purchase(payload, sku, UUID.randomUUID().toString());
		synchronized (_owned) {
			_owned.add(purchase);
		}
		return purchase;
	}

	/**
	 * The purchases owned and not consumed.
	 */
	public List<Purchase> Owned() {
		synchronized (_owned) {
			return _connected ? new ArrayList<Purchase>(_owned) : new ArrayList<Purchase>();
		}
	}

	public void Consume(Purchase purchase) {
		synchronized (_owned) {
			_owned.remove(purchase);
		}
	}

	public static class Purchase {
		public final String OrderId;
		public final String Sku;
		public final String Token;

		Purchase(String orderId, String sku, String token) {
			OrderId = orderId;
			Sku = sku;
			Token = token;
		}
	}
}
