/*
 * Opens the journal page in headless Debian Chromium as the app's WebView would: at the app's own
 * origin, each request answered from src/main/assets/site with JournalActivity's headers, and the
 * FenmetixNative stand-in (bridge.js) in place of the Android bridge.
 */
import { chromium } from 'playwright-core';
import { readFile } from 'node:fs/promises';
import { fileURLToPath } from 'node:url';
import path from 'node:path';

const here = path.dirname(fileURLToPath(import.meta.url));
const site = path.resolve(here, '../../src/main/assets/site');
export const ORIGIN = 'https://appassets.androidplatform.net';
const HEADERS = {
  'Cache-Control': 'no-store',
  'Content-Security-Policy': "default-src 'self' blob: data:; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' blob: data:; connect-src 'self' blob:; frame-src 'none'; object-src 'none'"
};
const TYPES = { '.js': 'text/javascript', '.css': 'text/css', '.png': 'image/png' };

export async function open(setup = {}) {
  const browser = await chromium.launch({ executablePath: '/usr/bin/chromium', args: ['--headless', '--no-sandbox', '--disable-gpu',
    '--disable-quic', '--no-first-run', '--disable-background-networking', '--disable-component-update', '--disable-sync'] });
  const page = await browser.newPage({ viewport: { width: 412, height: 915 } });
  await page.route('**/*', async route => {
    const url = new URL(route.request().url());
    const blocked = status => route.fulfill({ status, headers: HEADERS, contentType: 'text/plain', body: '' });
    if (url.protocol !== 'https:' || url.host !== 'appassets.androidplatform.net') return blocked(403);
    const file = url.pathname;
    if (file.includes('..') || (file !== '/Fenmetix-journal.html' && file !== '/photos.js' && !file.startsWith('/journal/'))) return blocked(404);
    try {
      const body = await readFile(path.join(site, file));
      await route.fulfill({ status: 200, headers: HEADERS, contentType: TYPES[path.extname(file)] || 'text/html', body });
    } catch { await blocked(404); }
  });
  await page.addInitScript(value => { window.__fenmetixSetup = value; }, setup);
  await page.addInitScript({ path: path.join(here, 'bridge.js') });
  await page.goto(`${ORIGIN}/Fenmetix-journal.html#record`);
  return { browser, page };
}
