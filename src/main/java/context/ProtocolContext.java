package context;

/**
 * What a connection knows about its server when it decodes search result entries. Decoding an
 * entry takes its attribute names and values as they come, so none of it is asked for yet.
 */
public interface ProtocolContext {
}
