// Stand-in for the operator's SMS billing service, which is not rebuilt here.
// No message is sent: a fee point is unpaid unless a test's own call sets it paid.
package billing;

public class SmsBilling {
	public static boolean paid = false;

	public static boolean charge(int feePoint) {
		return paid;
	}
}
