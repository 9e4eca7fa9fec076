/*
 * Keeps client domains current by calling ClientDomainService.refreshClientDomains once at bean
 * creation and again daily by cron, printing a line after each call that returns normally.
 */
package kh.gov.camdigikey.client.schedule;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLException;

import kh.gov.camdigikey.client.service.ClientDomainService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RefreshClientDomainSchedule {
    @Autowired
    private ClientDomainService clientDomainService;

    /**
     * Runs after injection, so the service field is set; an exception here fails bean creation and
     * with it application startup.
     */
    @PostConstruct
    public void postConstruct() throws JsonProcessingException, UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, SSLException {
        clientDomainService.refreshClientDomains();
        System.out.println("Initialize");
    }

    /**
     * Spring cron fields are second, minute, hour, day, month and weekday, so this fires at
     * 00:00:00 each day in the JVM's default time zone.
     */
    @Scheduled(cron = "0 0 0 * * ?")
    public void refreshClientDomain() throws JsonProcessingException, UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, SSLException {
        clientDomainService.refreshClientDomains();
        System.out.println("Refresh client domains");
    }

}
