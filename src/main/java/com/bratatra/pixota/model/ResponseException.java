package com.bratatra.pixota.model;

/**
 * Exception informing that unexpected message was received from the upload service.
 */
public final class ResponseException extends Exception
{
}
