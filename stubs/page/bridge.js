/*
 * Stand-in for the Android side of the journal page: JournalActivity's FenmetixNative bridge,
 * which only exists inside the app's WebView. It does the same work from its inputs: a list of
 * managed apps and a daily ledger for syncBudget, openApp only for managed ids, generate answering
 * window.fenmetixNativeResult with a scene built from the request's notes and photos, exportFile
 * decoding the base64. Everything it is asked is logged in window.__fenmetix for the tests.
 * Set window.__fenmetixSetup = { apps, dailyMinutes, aiReady, ready } before it runs.
 */
(() => {
  const setup = window.__fenmetixSetup || {};
  const state = window.__fenmetix = {
    calls: [], opened: [], exports: [], ledger: {},
    apps: setup.apps || [], dailyMinutes: setup.dailyMinutes || 30, aiReady: !!setup.aiReady, active: ''
  };
  const log = (name, args) => state.calls.push([name, ...args]);
  const deliver = (job, payload) => setTimeout(() => {
    if (state.active !== job) return;
    state.active = '';
    window.fenmetixNativeResult?.(job, payload);
  }, 50);
  // The scene a model would write: the title from the user's text, a block per note, each with
  // the photo of the same index when the request carries that many.
  const scene = body => {
    const user = body.messages.find(message => message.role === 'user');
    const parts = Array.isArray(user.content) ? user.content : [{ type: 'text', text: user.content }];
    const text = parts.filter(part => part.type === 'text').map(part => part.text).join('\n');
    const images = parts.filter(part => part.type === 'image_url').length;
    const title = (text.match(/手账标题：(.*)/) || [, '今天'])[1].trim();
    const notes = [...text.matchAll(/^\d+\. (.*)$/gm)].map(match => match[1]);
    return { title, blocks: notes.map((note, index) => ({ text: note, photo: index < images ? index : null })) };
  };
  window.FenmetixNative = {
    aiStatus() { log('aiStatus', []); return JSON.stringify({ ready: state.aiReady, provider: 'api.deepseek.com', label: 'DeepSeek' }); },
    configureAI() { log('configureAI', []); state.aiReady = true; },
    permissions() { log('permissions', []); },
    manageApps() { log('manageApps', []); },
    legacyPhotos() { log('legacyPhotos', []); },
    exit() { log('exit', []); },
    openApp(id) {
      log('openApp', [id]);
      if (state.apps.some(app => app.id === id)) state.opened.push(id);
    },
    syncBudget(day, windowSpentMs) {
      log('syncBudget', [day, windowSpentMs]);
      state.ledger[day] = Math.max(state.ledger[day] || 0, windowSpentMs);
      const used = state.ledger[day];
      return JSON.stringify({ balance: Math.max(0, state.dailyMinutes * 60000 - used) / 1000, used: used / 1000,
        apps: state.apps, ready: !!setup.ready });
    },
    generate(job, requestBody) {
      log('generate', [job, requestBody]);
      if (!/^[a-f0-9-]{36}$/.test(job || '')) return deliver(job, { error: '生成参数无效' });
      if (state.active) return setTimeout(() => window.fenmetixNativeResult?.(job, { error: '已有任务正在生成，请稍等' }));
      state.active = job;
      if (!state.aiReady) return deliver(job, { error: '请先在设置 → AI 服务填写密钥' });
      try { deliver(job, { scene: scene(JSON.parse(requestBody)) }); }
      catch (error) { deliver(job, { error: '请求中断或返回格式无效。结果未知，请核对 DeepSeek 账单；未自动重试' }); }
    },
    cancelAI(job) { log('cancelAI', [job]); if (job && job === state.active) state.active = ''; },
    exportFile(name, mime, base64) {
      log('exportFile', [name, mime, base64.length]);
      const bytes = Uint8Array.from(atob(base64), char => char.charCodeAt(0));
      state.exports.push({ name: name.replace(/[\\/:*?"<>|]/g, '_').slice(0, 100), type: mime === 'video/webm' ? mime : 'image/png',
        size: bytes.length, head: [...bytes.slice(0, 8)] });
    }
  };
})();
