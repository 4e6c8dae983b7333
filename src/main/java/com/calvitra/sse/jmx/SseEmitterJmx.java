/*
 * Exposes SSE connection counts and emitter settings as one platform MBean, registered under a
 * fixed name when the class is first initialized, for example by the first register call. Services
 * and cores push themselves in through the static register methods, which only store references in
 * static fields shared by every caller in this class loader. Each attribute read then asks the
 * stored object for its current value at query time, with no caching. Durable and transient counts
 * read as zero until their source has been registered.
 */
package com.calvitra.sse.jmx;

import com.calvitra.notification.ServerSentEventsService;
import com.calvitra.sse.dispatch.DurableDispatcher;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.sse.transientstream.TransientSessionRegistry;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import lombok.extern.slf4j.Slf4j;

/**
 * An MBean to allow operations folks to see statistics about SSE emitters.
 *
 */
@Slf4j
public class SseEmitterJmx extends NotificationBroadcasterSupport implements SseEmitterJmxMBean {

	/** The MBean server with which to register. */
	private static final MBeanServer MBEANS = ManagementFactory.getPlatformMBeanServer();
	/** The name of the MBean.*/
	private static final String SSE_EMITTERS_NAME = "com.calvitra:type=Dashboard,name=" + ObjectName.quote("SseEmitters");
	/** The registered {@link ServerSentEventsService} that we'll get details about. */
	private static ServerSentEventsService serverSentEventsService;
	/** The registered {@link EnhancedSseService} we'll get details about. */
	private static EnhancedSseService enhancedSseService;
	/** The registered {@link DurableDispatcher} whose durable subscriptions we'll count. */
	private static DurableDispatcher durableDispatcher;
	/** The registered {@link TransientSessionRegistry} whose transient sessions we'll count. */
	private static TransientSessionRegistry transientSessionRegistry;
	/** A singleton instance of the MBean registered. */
	private static SseEmitterJmx instance = null;

	static {
		// Any failure in registration is logged rather than thrown, so loading this class never
		// fails because of JMX; the instance may then exist without being registered.
		try {
			instance = new SseEmitterJmx();

			// The first attempt fails with InstanceAlreadyExistsException when an earlier class
			// load left its bean under this name; the catch then swaps that bean out so this
			// instance answers queries.
			try {
				MBEANS.registerMBean(instance, new ObjectName(SSE_EMITTERS_NAME));
			}
			catch (final InstanceAlreadyExistsException | MalformedObjectNameException e) {
				// Replace a stale registration with this instance
				MBEANS.unregisterMBean(new ObjectName(SSE_EMITTERS_NAME));
				MBEANS.registerMBean(instance, new ObjectName(SSE_EMITTERS_NAME));
			}
			
			log.info("Registered SseEmitters MBean");
		} catch (final Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Let's the service tell us what we should be counting. This is completely static
	 * so all usages of the {@link ServerSentEventsService} need to be the same (and 
	 * you can't have multiple ones registered over multiple classloader boundaries.
	 * 
	 * @param service the registered service. 
	 */
	public static void registerSimpleService(final ServerSentEventsService service) {
		// A later call replaces the earlier reference, and every attribute that reads this service
		// sees the replacement on its next query.
		serverSentEventsService = service;
	}

	/**
	 * Let's the service tell us what we should be counting. This is completely static
	 * so all usages of the {@link EnhancedSseService} need to be the same (and 
	 * you can't have multiple ones registered over multiple classloader boundaries.
	 * 
	 * @param service the registered service. 
	 */
	public static void registerEnhancedService(final EnhancedSseService service) {
		enhancedSseService = service;
	}

	/**
	 * Lets the durable-dispatch core tell us whose subscriptions to count.
	 * 
	 * @param dispatcher the registered dispatcher. 
	 */
	public static void registerDurableDispatcher(final DurableDispatcher dispatcher) {
		SseEmitterJmx.durableDispatcher = dispatcher;
	}

	/**
	 * Lets the transient core tell us whose transient sessions to count.
	 * 
	 * @param registry the registered registry. 
	 */
	public static void registerTransientRegistry(
			final TransientSessionRegistry registry) {
		SseEmitterJmx.transientSessionRegistry = registry;
	}

	@Override
	public int getLocalDurableSubscriptionCount() {
		// Zero stands for no dispatcher registered yet, so a console shows 0 rather than an error
		// before the durable core starts.
		return durableDispatcher == null ? 0 : durableDispatcher.localSubscriptionCount();
	}

	@Override
	public int getAdmittedDurableSubscriptionCount() {
		return durableDispatcher == null ? 0 : durableDispatcher.admittedCount();
	}

	@Override
	public int getDurableSubscriptionsAwaitingTeardown() {
		return durableDispatcher == null ? 0 : durableDispatcher.awaitingTeardownCount();
	}

	@Override
	public int getLocalTransientSessionCount() {
		// Uses the same zero default as the durable counts, taking the registry's size otherwise.
		return transientSessionRegistry == null ? 0 : transientSessionRegistry.size();
	}

	@Override
	public int getLocalSimpleEmitterCount() {
		return serverSentEventsService.getEmitters().size();
	}

	@Override
	public int getLocalEnhancedEmitterCount() {
		return enhancedSseService.getLocalEmitters().size();
	}

	@Override
	public int getTotalLocalEmitterCount() {
		// Sums the four per-model counts, e.g. 2 simple + 3 enhanced + 1 durable + 0 transient =
		// 6; the admitted and awaiting-teardown durable counts are not added.
		return getLocalSimpleEmitterCount() + getLocalEnhancedEmitterCount()
			+ getLocalDurableSubscriptionCount() + getLocalTransientSessionCount();
	}
	
	@Override
	public int getLocalSimpleUserIds() {
		// Counts the keys of the map returned by getEmitters; copying the key set into a list
		// leaves its size unchanged.
		return serverSentEventsService.getEmitters().keySet().stream().toList().size();
	}
	
	@Override
	public int getLocalEnhancedUserIds() {
		return enhancedSseService.getLocalEmitters().keySet().stream().toList().size();
	}
	
	@Override
	public int getLocalEnhancedConnectionIds() {
		// Counts every element getLocalConnectionIds returns, duplicates included if the
		// collection holds any.
		return enhancedSseService.getLocalConnectionIds().stream().toList().size();
	}
	
	@Override
	public String getInstanceId() {
		// This and the two timing attributes below read straight through to the enhanced service,
		// so a change there shows here on the next query.
		return enhancedSseService.getInstanceId();
	}
	
	@Override
	public long getEmitterTimeoutMs() {
		return enhancedSseService.getEmitterTimeout();
	}
	
	@Override
	public long getHeartbeatIntervalMs() {
		return enhancedSseService.getHeartbeatInterval();
	}
}
