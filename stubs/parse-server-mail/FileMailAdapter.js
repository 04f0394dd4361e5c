// Stand-in for the mail service behind password reset: a parse-server email adapter that writes
// each mail (to, subject, text) to a file in its folder instead of sending it.
const fs = require('fs');
const path = require('path');

class FileMailAdapter {
  constructor(options) {
    this.dir = options.dir;
    fs.mkdirSync(this.dir, { recursive: true });
  }

  sendMail({ to, subject, text }) {
    const name = `${Date.now()}-${to.replace(/[^A-Za-z0-9@._-]/g, '_')}.txt`;
    fs.writeFileSync(path.join(this.dir, name), `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
    return Promise.resolve();
  }
}

module.exports = FileMailAdapter;
