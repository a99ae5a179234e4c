// Stand-in for RawEventListener of the Tor control-port library (net.cyrotec.tor.control), which no
// package registry here serves. It carries only what the app's code calls: the listener for the raw
// asynchronous events ("650 TYPE data") a Tor control connection reports.
package net.cyrotec.tor.control;

public interface RawEventListener {
	/** Called once per event; [type] is the event keyword (e.g. "CIRC"), [data] the rest of the line. */
	void onEvent(String type, String data);
}
