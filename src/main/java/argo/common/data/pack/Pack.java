package argo.common.data.pack;

import java.io.Serializable;

/**
 * The common type of the requests' parameters and of the replies.
 */
public abstract class Pack implements Serializable {
}
