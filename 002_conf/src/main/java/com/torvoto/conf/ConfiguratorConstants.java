/*
 * Defines, as string constants in an interface, the XML element names (TAG_ prefix) and key names
 * (KEY_ prefix) that configuration parsing compares against; since XML names are case-sensitive,
 * each value must match the document's spelling exactly, and changing one changes which elements
 * match.
 */
package com.torvoto.conf;

/**
 * Constants values for tag names and key names used by Configurator
 *
 */
public interface ConfiguratorConstants {
    public static final String TAG_CONFIGURATION = "configuration"; 
    /**
     * Container and item names come in pairs, the plural value wrapping repeated singular entries,
     * as lbmContexts with lbmContext.
     */
    public static final String TAG_LBM_CONTEXTS = "lbmContexts"; 
    public static final String TAG_LBM_CONTEXT = "lbmContext"; 
    public static final String TAG_LBM_CONTEXT_NAME = "lbmContextName"; 
    public static final String TAG_LBM_EVENT_QUEUES = "lbmEventQueues"; 
    public static final String TAG_LBM_EVENT_QUEUE = "lbmEventQueue"; 
    public static final String TAG_LBM_MSG_SOURCES = "lbmMsgSources"; 
    public static final String TAG_LBM_MSG_SOURCE = "lbmMsgSource"; 
    public static final String TAG_LBM_MSG_SOURCE_NAME = "lbmMsgSourceName"; 
    public static final String TAG_LBM_EVENT_QUEUE_NAME = "lbmEventQueueName"; 
    public static final String TAG_LBM_MSG_RECEIVERS = "lbmMsgReceivers"; 
    public static final String TAG_LBM_MSG_RECEIVER = "lbmMsgReceiver"; 
    public static final String TAG_LBM_MSG_SENDERS = "lbmMsgSenders"; 
    public static final String TAG_LBM_MSG_SENDER = "lbmMsgSender"; 
    /**
     * The wildcard receiver pair follows the same plural-container, singular-entry pattern as the
     * other receiver and sender names.
     */
    public static final String TAG_LBM_WILDCARD_RECEIVERS = "lbmWildcardReceivers";
    public static final String TAG_LBM_WILDCARD_RECEIVER = "lbmWildcardReceiver";
    public static final String TAG_EVENT_QUEUES = "eventQueues"; 
    public static final String TAG_EVENT_QUEUE = "eventQueue"; 
    public static final String TAG_INPUT_QUEUE_NAME = "inputQueueName"; 
    /**
     * These two values differ only by a trailing "s", so matching them by prefix instead of full
     * equality would treat the container as an entry.
     */
    public static final String TAG_OUTPUT_QUEUE_NAMES = "outputQueueNames";
    public static final String TAG_OUTPUT_QUEUE_NAME = "outputQueueName";
    public static final String TAG_QUEUE_SELECTOR = "queueSelector";
    public static final String TAG_TIMER = "timer";
    public static final String TAG_EVENT_PROCESSORS = "eventProcessors";
    public static final String TAG_EVENT_PROCESSOR = "eventProcessor";
    public static final String TAG_SLEEP_LENGTH = "sleepLength";
    public static final String TAG_TOPIC = "topic";


    /**
     * KEY_ values are short lowercase words kept apart from the TAG_ element names.
     */
    public static final String KEY_NAME = "name"; 
    public static final String KEY_TYPE = "type"; 
    public static final String KEY_CLASS = "class"; 
    public static final String KEY_CONF = "conf"; 

} // ConfiguratorConstants
