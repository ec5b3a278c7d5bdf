// Starts the journal page in headless Chromium (host.mjs) and writes a screenshot to target/.
import { open } from './host.mjs';
import { mkdir } from 'node:fs/promises';
import { fileURLToPath } from 'node:url';
import path from 'node:path';

const target = path.resolve(path.dirname(fileURLToPath(import.meta.url)), '../../target');
const { browser, page } = await open({ apps: [{ id: 'com.example.video', name: '短视频', icon: '' }] });
await page.waitForSelector('#apps .app');
await mkdir(target, { recursive: true });
await page.screenshot({ path: path.join(target, 'journal.png'), fullPage: true });
console.log(`${page.url()} -> ${await page.title()}, screenshot ${path.join(target, 'journal.png')}`);
await browser.close();
