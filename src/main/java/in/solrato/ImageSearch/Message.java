/*
 * Declares no members of its own; all of its state and accessors are inherited from CommonMessage.
 */
package in.solrato.ImageSearch;

import in.solrato.common.CommonMessage;

public class Message extends CommonMessage {
}
