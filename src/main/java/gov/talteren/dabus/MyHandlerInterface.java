package gov.talteren.dabus;

/* 
 * Callback used to pass a result back to its host.
 */

interface MyHandlerInterface {
	/**
	 * The caller sets the payload type. The stop overlay listener expects an Integer index.
	 */
	public void onHandle(Object obj);
}
