/*
 * Request body for batch signing: the signer account's NIK and passphrase plus the certificates to
 * sign, matched by filename.
 */
package com.example.demomoocpppk_courses.payloads.requests;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;

import lombok.Data;

@Data
public class AsyncSigningRequest {

  private String nik;

  private String passphrase;

  private List<Certificate> certificates;

}
