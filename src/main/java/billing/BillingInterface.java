package billing;

import android.os.IInterface;

// The store's billing service as the billing plugin's helpers take it.
public interface BillingInterface extends IInterface {
}
