/*
 * An empty class that declares no fields or methods.
 */
package com.fentanix.oss.service;

public class BucketService {
}
