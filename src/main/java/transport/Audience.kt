package transport

/**
 * What EvlevioSdk.getAudience hands to the app after init.
 */
interface Audience
