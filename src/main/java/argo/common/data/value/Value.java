package argo.common.data.value;

import java.io.Serializable;

/**
 * The common type of the values a pack holds. toString() gives the plain value.
 */
public abstract class Value implements Serializable {
}
