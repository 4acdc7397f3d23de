/*
 * Lets a type expose its attributes as a single-key attribute map.
 */
package com.amazonaws.cloudhsm;

public interface SupportsCloudHsmKeyAttributes {
	CloudHsmKeyAttributesMap getCloudHsmKeyAttributesMap();
}
