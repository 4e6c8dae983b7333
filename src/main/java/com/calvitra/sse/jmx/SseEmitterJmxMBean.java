package com.calvitra.sse.jmx;

/**
 * The stuff you can get from {@link SseEmitterJmx}.
 *
 */
public interface SseEmitterJmxMBean {

	/**
	 * Get the number of local emitters associated with the simple SSE service. 
	 * 
	 * @return the int size of the local emitters.
	 */
	public int getLocalSimpleEmitterCount();
	
	/**
	 * Get the number of local emitters associated with the enhanced SSE service. 
	 * 
	 * @return the int size of the local emitters.
	 */
	public int getLocalEnhancedEmitterCount();
	
	/**
	 * Get the durable-core subscription count on this instance.
	 * 
	 * @return the int count of local durable-core subscriptions.
	 */
	public int getLocalDurableSubscriptionCount();
	
	/**
	 * Get the durable-core admitted-subscription count on this instance.
	 * 
	 * @return the int count of admitted subscription slots.
	 */
	public int getAdmittedDurableSubscriptionCount();
	
	/**
	 * Get the durable-core subscriptions currently awaiting teardown.
	 * 
	 * @return the int count of teardown backlog entries.
	 */
	public int getDurableSubscriptionsAwaitingTeardown();
	
	/**
	 * Get the transient-core session count on this instance.
	 * 
	 * @return the int count of local transient sessions.
	 */
	public int getLocalTransientSessionCount();
	
	/**
	 * Get the total number of local emitters across every model and core.
	 * 
	 * @return the int size of all the local emitters.
	 */
	public int getTotalLocalEmitterCount();
	
	/**
	 * Get the number of local user ids being handled by the simple SSE service.
	 * 
	 * @return the int number of local user ids.
	 */
	public int getLocalSimpleUserIds();
	
	/**
	 * Get the number of local user ids being handled by the enhanced SSE service.
	 * 
	 * @return the int number of local user ids.
	 */
	public int getLocalEnhancedUserIds();
	
	/**
	 * Get the number of local connection ids being handled by the enhanced SSE service.
	 * 
	 * @return the int number of local connection ids.
	 */
	public int getLocalEnhancedConnectionIds();
	
	/**
	 * Get the id used for this instance.
	 * 
	 * @return the String representing this process' id.
	 */
	public String getInstanceId();
	
	/**
	 * Get the SseEmitter timeout (in milliseconds) for which the SseEmitter connection will be 
	 * automatically closed.
	 * 
	 * @return the long number of milliseconds till timeout.
	 */
	public long getEmitterTimeoutMs();
	
	/**
	 * Get the frequency (in milliseconds) at which the server will send heartbeats to clients.
	 * 
	 * @return the long milliseconds frequency.
	 */
	public long getHeartbeatIntervalMs();
	
}
