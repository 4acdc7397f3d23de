/*
 * Lets a type expose its attributes as a public-and-private attribute map pair.
 */
package com.amazonaws.cloudhsm;

public interface SupportsCloudHsmKeyPairAttributes {
	CloudHsmKeyPairAttributesMap getCloudHsmKeyPairAttributesMap();
}
