/*
 * Turns RawEventListener's single onEvent callback into one abstract method per event name.
 * onEvent compares the type string with a fixed set of names and hands the unchanged data string
 * to the matching handler. Every handler is abstract, so a subclass must implement all of them,
 * even for events it ignores. Nothing is parsed here; each handler gets the raw text.
 */
package net.cyrotec.tor.control;

//lets you write separate handler methods
//for each type of event received from RawEventListener
public abstract class EventListener implements RawEventListener {
	@Override
	public void onEvent(String type, String data) {
		// A switch on a string compares with equals, so the match is exact and case-sensitive. A
		// null type throws NullPointerException before any handler runs, while a null data string
		// is passed on as is.
		switch(type) {
			case "ADDRMAP": addrMap(data); break;
			case "BW": bandwidthUsed(data); break;
			case "BUILDTIMEOUT_SET": buildTimeoutSet(data); break;
			case "CELL_STATS": cellStats(data); break;
			case "CIRC": circuitStatus(data); break;
			case "CIRC_BW": circBandwidthUsed(data); break;
			case "CIRC_MINOR": circuitStatusMinor(data); break;
			case "CLIENTS_SEEN": clientsSeen(data); break;
			case "CONF_CHANGED": confChanged(data); break;
			case "CONN_BW": connBw(data); break;
			case "DEBUG": debugMsg(data); break;
			case "DESCCHANGED": descChanged(data); break;
			case "ERR": errMsg(data); break;
			case "GUARD": guard(data); break;
			case "HS_DESC": hsDesc(data); break;
			case "HS_DESC_CONTENT": hsDescContent(data); break;
			case "INFO": infoMsg(data); break;
			case "NETWORK_LIVENESS": networkLiveness(data); break;
			case "NEWCONSENSUS": newConsensus(data); break;
			case "NEWDESC": newDesc(data); break;
			case "NS": ns(data); break;
			case "NOTICE": noticeMsg(data); break;
			case "ORCONN": orConnStatus(data); break;
			case "SIGNAL": gotSignal(data); break;
			case "STATUS_CLIENT": statusClient(data); break;
			case "STATUS_GENERAL": statusGeneral(data); break;
			case "STATUS_SERVER": statusServer(data); break;
			case "STREAM": streamStatus(data); break;
			case "STREAM_BW": streamBandwidthUsed(data); break;
			case "TRANSPORT_LAUNCHED": transportLaunched(data); break;
			case "WARN": warnMsg(data); break;
			// Any name outside the list lands here, including a known name written in a different
			// case. For example, a type of "circ" reaches unrecognized, not circuitStatus. Only
			// the data is passed, so the handler cannot see which type arrived.
			default: unrecognized(data);
		}
	}
	/**
	 * Each handler below takes only the data part of its event, in the same order as the cases
	 * above.
	 */
	public abstract void addrMap(String data);
	public abstract void bandwidthUsed(String data);
	public abstract void buildTimeoutSet(String data);
	public abstract void cellStats(String data);
	public abstract void circuitStatus(String data);
	public abstract void circBandwidthUsed(String data);
	public abstract void circuitStatusMinor(String data);
	public abstract void clientsSeen(String data);
	public abstract void confChanged(String data);
	public abstract void connBw(String data);
	public abstract void debugMsg(String data);
	public abstract void descChanged(String data);
	public abstract void errMsg(String data);
	public abstract void guard(String data);
	public abstract void hsDesc(String data);
	public abstract void hsDescContent(String data);
	public abstract void infoMsg(String data);
	public abstract void networkLiveness(String data);
	public abstract void newConsensus(String data);
	public abstract void newDesc(String data);
	public abstract void ns(String data);
	public abstract void noticeMsg(String data);
	public abstract void orConnStatus(String data);
	public abstract void gotSignal(String data);
	public abstract void statusClient(String data);
	public abstract void statusGeneral(String data);
	public abstract void statusServer(String data);
	public abstract void streamStatus(String data);
	public abstract void streamBandwidthUsed(String data);
	public abstract void transportLaunched(String data);
	public abstract void warnMsg(String data);
	public abstract void unrecognized(String data);
}
