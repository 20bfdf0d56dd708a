/*
 * Supplies the link step for AbstractActivity's account flow: once that flow holds a uuid, a
 * Google token and an account type, doRequest sends them to the migration server.
 */
package com.valvirio.dragonsky.migration.activity;

import com.google.gson.JsonSyntaxException;
import com.valvirio.dragonsky.R;
import com.valvirio.dragonsky.migration.service.APIException;
import com.valvirio.dragonsky.migration.service.MigrationService;

import java.io.IOException;

import org.apache.http.ParseException;

/**
 * Links a Google account to the player given by the extra "uuid".
 */
public class LinkAccountActivity extends AbstractActivity {

	@Override
	public boolean doRequest(String uuid, String token, MigrationService.AccountType accountType)
			throws IOException, JsonSyntaxException, ParseException, APIException {
		// A new MigrationService is built on each call, and its boolean answer is passed back
		// unchanged.
		return new MigrationService(getString(R.string.migration_server_url)).linkAccount(accountType, token, uuid);
	}
}
