/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.security.policy.spring;

import com.aspectworks.awf.security.policy.Principal;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Spring Security user details of a framework user.
 */
public abstract class FrameworkUserDetails implements UserDetails {

    public abstract Principal getPrincipal();
}
